/*
 * A Callable with hooks for the UI before loading and for its result.
 */
package brabenix.globalRoutines;

import java.util.concurrent.Callable;

public interface CustomCallable<R> extends Callable<R> {
    void setUiForLoading();
    void setDataAfterLoading(R result);

}
