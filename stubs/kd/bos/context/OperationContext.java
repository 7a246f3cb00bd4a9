// Stand-in for the host platform's class of that name.
package kd.bos.context;

public class OperationContext {
  private static final ThreadLocal<OperationContext> CURRENT = new ThreadLocal<>();

  public static OperationContext get() {
    return CURRENT.get();
  }

  public static void set(OperationContext context) {
    CURRENT.set(context);
  }
}
