/*
 * Walks R's nested classes by reflection and checks that each field's id names a resource of that
 * class's type, under the field's name with dots read as underscores. Raw files must yield a first
 * byte, and drawables and mipmaps must load.
 */
package com.elmeren.generator

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourceIdsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val resources = context.resources

    @Test
    fun everyFixedIdResolvesToItsNamedResource() {
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                // The fields are static, so there is no receiver.
                val id = field.getInt(null)
                assertEquals(field.name, resources.getResourceEntryName(id).replace('.', '_'))
                assertEquals(field.name, type.simpleName, resources.getResourceTypeName(id))
                when (type) {
                    // read() gives -1 at end of stream, so an empty raw file fails.
                    R.raw::class.java -> resources.openRawResource(id).use { assertTrue(field.name, it.read() >= 0) }
                    R.drawable::class.java, R.mipmap::class.java ->
                        assertNotNull(field.name, resources.getDrawable(id, context.theme))
                }
            }
        }
    }
}
