/*
 * Three-argument counterpart of FourArgFunction: lambdas can implement it, and instances are
 * called as f(a, b, c).
 */
package app.function

fun interface ThreeArgFunction<P1, P2, P3, R> : Function<R> {

    operator fun invoke(p1: P1, p2: P2, p3: P3): R
}
