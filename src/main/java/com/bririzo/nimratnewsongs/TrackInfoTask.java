package com.bririzo.nimratnewsongs;

import android.os.AsyncTask;

// SKELETON: issue 7 fills this in.
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
}
