/*
 * Expects OpenCore.getInstance to return the same object twice, and then the call to c to throw
 * UnsatisfiedLinkError.
 */
package dalrolia.gorgvpn.vpn.v2.util

import org.junit.Assert.assertSame
import org.junit.Test

class OpenCoreTest {
    @Test(expected = UnsatisfiedLinkError::class)
    fun oneInstanceGoesOnWithoutItsNativeLibrary() {
        val core = OpenCore.getInstance()
        assertSame(core, OpenCore.getInstance())
        core.c(ByteArray(1), 1, 0, null)
    }
}
