/*
 * Holds eighteen composable lambdas, each built once when the object initializes. Each one is
 * wrapped by composableLambdaInstance with its own constant group key and a singleton block, so
 * callers reuse the same instance on every composition instead of allocating a new lambda.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Shared composable lambda instances used by the Trakt/Simkl section, each keyed by a fixed group key.
 */
object TraktSimklSectionLambdas {

   /**
    * Row-scoped content takes RowScope as the receiver, then the Composer and the Int change flags
    * that Compose passes with each composable call. The key must stay stable and distinct from the
    * others here, because the composer matches groups by key.
    */
   internal val lambda_1: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-599283646, false, `ComposableSingletons$TraktSimklSectionKt$1`.INSTANCE)

   /**
    * The singleton suffixes do not follow the property order (lambda_2 wraps $11, lambda_10 wraps
    * $2), so match a property to its block by the referenced name, not by position.
    */
   internal val lambda_2: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1962151619, false, `ComposableSingletons$TraktSimklSectionKt$11`.INSTANCE)

   /**
    * This form has no receiver and takes only the Composer and change flags, so it fits where a
    * plain composable is expected rather than Row content.
    */
   internal val lambda_3: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-2018959864, false, `ComposableSingletons$TraktSimklSectionKt$12`.INSTANCE)

   internal val lambda_4: Function2<Composer, Int, Unit> =
      composableLambdaInstance(2003571145, false, `ComposableSingletons$TraktSimklSectionKt$13`.INSTANCE)

   /**
    * Passing false as the second argument makes the wrapper untracked, so it records no recompose
    * scopes for invalidation when its block changes; every block here is a fixed singleton.
    */
   internal val lambda_5: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1427869334, false, `ComposableSingletons$TraktSimklSectionKt$14`.INSTANCE)

   internal val lambda_6: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-305662697, false, `ComposableSingletons$TraktSimklSectionKt$15`.INSTANCE)

   internal val lambda_7: Function2<Composer, Int, Unit> =
      composableLambdaInstance(8193116, false, `ComposableSingletons$TraktSimklSectionKt$16`.INSTANCE)

   internal val lambda_8: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-264243171, false, `ComposableSingletons$TraktSimklSectionKt$17`.INSTANCE)

   internal val lambda_9: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1081566308, false, `ComposableSingletons$TraktSimklSectionKt$18`.INSTANCE)

   internal val lambda_10: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(429049726, false, `ComposableSingletons$TraktSimklSectionKt$2`.INSTANCE)

   internal val lambda_11: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1561968025, false, `ComposableSingletons$TraktSimklSectionKt$3`.INSTANCE)

   internal val lambda_12: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-246579139, false, `ComposableSingletons$TraktSimklSectionKt$4`.INSTANCE)

   internal val lambda_13: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1432018868, false, `ComposableSingletons$TraktSimklSectionKt$5`.INSTANCE)

   internal val lambda_14: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(925883280, false, `ComposableSingletons$TraktSimklSectionKt$6`.INSTANCE)

   internal val lambda_15: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(273366698, false, `ComposableSingletons$TraktSimklSectionKt$7`.INSTANCE)

   internal val lambda_16: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1717651053, false, `ComposableSingletons$TraktSimklSectionKt$8`.INSTANCE)

   internal val lambda_17: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-402262167, false, `ComposableSingletons$TraktSimklSectionKt$9`.INSTANCE)

   /**
    * The last entry wraps $10. Any new entry needs a fresh key, not shared with the others, and
    * its own singleton block.
    */
   internal val lambda_18: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1587701896, false, `ComposableSingletons$TraktSimklSectionKt$10`.INSTANCE)
}
