package com.bririzo.nimratnewsongs;

// SKELETON: issue 4 fills this in.
enum AudioStatus { NoFocus, Focused }
