/*
 * Calls a public no-argument method by name on the target, found through its runtime class; lookup
 * and invocation failures propagate from invoke.
 */
package jp.obnotia.vamp.player.broadcast;

/**
 * 引数なしのメソッドをリフレクションで呼び出す
 */
final class ReflectionInvoker {

    private final Object target;
    private final String methodName;

    ReflectionInvoker(Object target, String methodName) {
        this.target = target;
        this.methodName = methodName;
    }

    Object invoke() throws Exception {
        return target.getClass().getMethod(methodName).invoke(target);
    }
}
