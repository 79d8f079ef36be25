package com.mivorio.dev781143.app1039984;

import android.os.AsyncTask;

/**
 * The track-info tasks, which read P (a URL or an asset) in the background and hand R to their
 * listener on the main thread. The screens keep the running one under this type to cancel it.
 */
public abstract class LoadTask<P, R> extends AsyncTask<P, Void, R> {
}
