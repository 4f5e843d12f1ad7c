/*
 * Checks the rewrite end to end: each case builds a class whose static m(Context) makes one
 * SharedPreferences call, runs main on it as a temp file and returns the single call left, as
 * opcode, owner, name and descriptor; 184 is invokestatic, 182 invokevirtual.
 */
package com.transsion.asmplugin.replace

import org.junit.Assert.assertEquals
import org.junit.Test
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.MethodInsnNode
import java.io.File

/**
 * @Description: 通过示例main改写测试类, 检查替换后的调用
 */
class ReplaceSPVisitorTest {
    private val mSP = "(Ljava/lang/String;I)Landroid/content/SharedPreferences;"
    private val mDefault = "(Landroid/content/Context;)Landroid/content/SharedPreferences;"
    /**
     * Package of the utility classes, also used to name the excluded classes.
     */
    private val mUtil = "com/zaz/lib/base/utils/"

    /** Writes class [className] whose method m(Context) makes one call, rewrites it, returns that call. */
    private fun rewrite(className: String, owner: String, name: String, desc: String): String {
        val cw = ClassWriter(ClassWriter.COMPUTE_MAXS)
        cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, className, null, "java/lang/Object", null)
        val mv = cw.visitMethod(Opcodes.ACC_STATIC, "m", "(Landroid/content/Context;)V", null, null)
        mv.visitVarInsn(Opcodes.ALOAD, 0)
        // getDefaultSharedPreferences takes only the Context already loaded, while
        // getSharedPreferences needs a name and mode pushed after its receiver.
        val static = desc == mDefault
        if (!static) {
            mv.visitLdcInsn("p")
            mv.visitInsn(Opcodes.ICONST_0)
        }
        mv.visitMethodInsn(if (static) Opcodes.INVOKESTATIC else Opcodes.INVOKEVIRTUAL, owner, name, desc, false)
        // POP drops the returned SharedPreferences so the void method ends with an empty stack;
        // visitMaxs(0, 0) works because COMPUTE_MAXS fills in the sizes.
        mv.visitInsn(Opcodes.POP)
        mv.visitInsn(Opcodes.RETURN)
        mv.visitMaxs(0, 0)
        cw.visitEnd()
        val file = File.createTempFile("Replace", ".class")
        file.writeBytes(cw.toByteArray())
        main(arrayOf(file.path))
        val node = ClassNode()
        ClassReader(file.readBytes()).accept(node, 0)
        file.delete()
        // single() fails the test if the rewrite added or removed a call instead of replacing it.
        val call = node.methods.single().instructions.filterIsInstance<MethodInsnNode>().single()
        return "${call.opcode} ${call.owner}.${call.name}${call.desc}"
    }

    private fun context(className: String, owner: String = "android/content/Context") =
        rewrite(className, owner, "getSharedPreferences", mSP)

    private fun default(className: String) =
        rewrite(className, "androidx/preference/PreferenceManager", "getDefaultSharedPreferences", mDefault)

    @Test
    fun contextCallBecomesSPUtilJ() {
        // The receiver Context becomes the first argument of the static replacement, so the
        // descriptor gains a leading Context.
        val desc = "(Landroid/content/Context;Ljava/lang/String;I)Landroid/content/SharedPreferences;"
        assertEquals("184 ${mUtil}SPUtilJ.getSharedPreferences$desc", context("demo/App"))
    }

    @Test
    fun defaultCallBecomesSPUtilJ() {
        assertEquals("184 ${mUtil}SPUtilJ.getDefaultSharedPreferences$mDefault", default("demo/App"))
    }

    @Test
    fun ownersAndExcludedClassesKeepTheirCalls() {
        // An Activity owner is left as invokevirtual; only the android/content/Context owner is
        // replaced.
        assertEquals("182 android/app/Activity.getSharedPreferences$mSP", context("demo/App", "android/app/Activity"))
        for (excluded in listOf("HiSPUtil", "SPUtilJ", "ImportSP2MMKV")) {
            assertEquals("182 android/content/Context.getSharedPreferences$mSP", context(mUtil + excluded))
        }
        // Inside SPUtilJ the default call is kept, while HiSPUtil still gets it replaced, so the
        // exclusions differ per call type.
        assertEquals("184 androidx/preference/PreferenceManager.getDefaultSharedPreferences$mDefault", default(mUtil + "SPUtilJ"))
        assertEquals("184 ${mUtil}SPUtilJ.getDefaultSharedPreferences$mDefault", default(mUtil + "HiSPUtil"))
    }
}
