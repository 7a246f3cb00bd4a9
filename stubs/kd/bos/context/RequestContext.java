// Stand-in for the host platform's class of that name.
package kd.bos.context;

public class RequestContext {
  private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

  public static RequestContext get() {
    return CURRENT.get();
  }

  public static void set(RequestContext context) {
    CURRENT.set(context);
  }
}
