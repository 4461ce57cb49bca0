/*
 * Abstract base over the app's AsyncTask that adds shared integer result codes for subclasses.
 */
package com.obdevan.purifiers;

public abstract class AsyncTaskBase <Params, Progress, Result>  extends AsyncTask<Params,Progress,Result>{
	protected static final int RESULT_OK          = 1;
	protected static final int RESULT_FAIL        = -1;         // An error occured
	protected static final int RESULT_CUSTOM 	   = 100;		//自定义info
	
	
}
