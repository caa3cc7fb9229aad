/*
 * Task continuation that, once the preceding task completes, turns the LiveOps service on or off
 * for the stored context, ignoring the task's result and returning null.
 */
package com.igaworks.liveops;

import android.content.Context;

import com.igaworks.util.bolts_task.Continuation;
import com.igaworks.util.bolts_task.Task;

class EnableServiceContinuation
  implements Continuation<Void, Void>
{
  private final Context context;
  private final boolean enable;

  EnableServiceContinuation(Context context, boolean enable)
  {
    this.context = context;
    this.enable = enable;
  }

  @Override
  public Void then(Task<Void> task)
    throws Exception
  {
    // A new listener receives this continuation and the context to handle the outcome of the
    // enable call.
    IgawLiveOps.enableService(context, enable, new EnableServiceContinuationListener(this, context));
    return null;
  }
}
