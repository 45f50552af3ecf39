// Stand-in for RxJava 1.1's Completable.CompletableTransformer, which rxlifecycle 0.6.1 (built
// against RxJava 1.1.4) names in LifecycleTransformer.forCompletable(); RxJava 1.3.8 calls it
// Completable.Transformer. Same binary name, so rxlifecycle's transformers load on 1.3.8.
package rx;

import rx.functions.Func1;

public interface Completable$CompletableTransformer extends Func1<Completable, Completable> {
}
