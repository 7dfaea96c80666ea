package com.dranetra.utils;

/**
 * Timer of an activity's periodic database checks; declared by BaseActivity, not used yet.
 */
public class ActivityTimer {
}
