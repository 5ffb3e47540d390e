// Stand-in for the PLT tuple Option that SamsungDTVMain imports: no registry serves it, so this
// small replacement holds one value or none, with only the members the project calls.
package edu.rice.cs.plt.tuple;

public final class Option<T> {
  private final T value;
  private final boolean some;
  private Option(T value, boolean some) { this.value = value; this.some = some; }
  public static <T> Option<T> none() { return new Option<T>(null, false); }
  public static <T> Option<T> some(T x) { return new Option<T>(x, true); }
  public boolean isNone() { return !some; }
  public boolean isSome() { return some; }
  public T unwrap() {
    if (!some) throw new IllegalStateException("unwrap of none");
    return value;
  }
}
