// Stand-in for gomobile's go.Seq (the binding runtime of the V2Ray engine).
package go;

public class Seq {
    public static Object context;

    public static void setContext(Object context) {
        // Only stores it; gomobile's version also passes it into Go.
        Seq.context = context;
    }
}
