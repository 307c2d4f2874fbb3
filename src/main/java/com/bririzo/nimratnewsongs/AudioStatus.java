package com.bririzo.nimratnewsongs;

/** Whether a player service holds audio focus. */
enum AudioStatus { NoFocus, Focused }
