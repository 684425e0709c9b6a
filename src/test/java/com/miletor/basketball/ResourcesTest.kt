/*
 * Checks that each static int id in R names its own resource. For every resource type except
 * styleable, it looks each number up in the app's resources, rebuilds "type/name" and collects
 * every mismatch.
 */
package com.miletor.basketball

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Modifier

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    /** The code refers to resources by the numbers of the given R (a style's dots read as underscores there). */
    @Test
    fun everyIdOfTheGivenRNamesItsResource() {
        val resources = RuntimeEnvironment.getApplication().resources
        val wrong = R::class.java.declaredClasses.filter { it.simpleName != "styleable" }.flatMap { type ->
            type.declaredFields.filter { Modifier.isStatic(it.modifiers) && it.type == Int::class.javaPrimitiveType }
                .mapNotNull { field ->
                    val id = field.getInt(null)
                    // A style entry such as Theme.App is compared as Theme_App, the form its field
                    // takes; an id the resources lack makes the lookup throw, which becomes
                    // "missing".
                    val found = runCatching { resources.getResourceTypeName(id) + "/" + resources.getResourceEntryName(id).replace('.', '_') }
                        .getOrDefault("missing")
                    val expected = type.simpleName + "/" + field.name
                    if (found != expected) "$expected 0x${Integer.toHexString(id)}: $found" else null
                }
        }
        // Comparing against an empty list makes a failure print every mismatch at once.
        assertEquals(emptyList<String>(), wrong)
    }
}
