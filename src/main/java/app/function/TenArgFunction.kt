package app.function

/**
 * Ten-parameter function type that declares no invoke method of its own and only extends
 * Function<R>.
 */
interface TenArgFunction<P1, P2, P3, P4, P5, P6, P7, P8, P9, P10, R> : Function<R>
