/*
 * Rewrites bytecode calls to Context.getSharedPreferences(String, int) and
 * PreferenceManager.getDefaultSharedPreferences(Context) into static calls on SPUtilJ, leaving
 * calls inside the listed utility classes untouched. The rewrite works without extra stack
 * shuffling because the new descriptors take the same values in the same order as the original
 * calls. onMethodEnter stores the visited method name, which is used only in the log lines. Every
 * other instruction passes through unchanged.
 */
package com.transsion.asmplugin.replace

import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.commons.AdviceAdapter

/**
 * @Description: 替换SP方法
 */
class ReplaceSPVisitor(
    api: Int,
    mv: MethodVisitor,
    access: Int,
    name: String,
    descriptor: String,
    private val className: String
) : AdviceAdapter(api, mv, access, name, descriptor) {
    private val mMethodOwner = "android/content/Context"
    private val mMethodName = "getSharedPreferences"
    /**
     * The descriptor must match exactly, so only this (String, int) overload returning
     * SharedPreferences is rewritten.
     */
    private val mMethodDesc = "(Ljava/lang/String;I)Landroid/content/SharedPreferences;"

    private val mMethodOwner1 = "androidx/preference/PreferenceManager"
    private val mMethodName1 = "getDefaultSharedPreferences"
    private val mMethodDesc1 = "(Landroid/content/Context;)Landroid/content/SharedPreferences;"

    private val mNewMethodOwner = "com/zaz/lib/base/utils/SPUtilJ"
    private val mNewMethodName = "getSharedPreferences"
    /**
     * Context comes first because the original instance call leaves its receiver below the name
     * and mode on the operand stack, so INVOKESTATIC consumes the same three values.
     */
    private val mNewMethodDesc =
        "(Landroid/content/Context;Ljava/lang/String;I)Landroid/content/SharedPreferences;"

    private val mNewMethodName1 = "getDefaultSharedPreferences"
    /**
     * This matches the original static descriptor, so only the owner changes and the argument
     * stack stays as it is.
     */
    private val mNewMethodDesc1 =
        "(Landroid/content/Context;)Landroid/content/SharedPreferences;"

    /**
     * This stays empty until onMethodEnter runs. For constructors, AdviceAdapter calls it only
     * after the super constructor call, so matches before that point log an empty name.
     */
    private var mCallerMethodName = ""
    override fun visitMethodInsn(
        opcodeAndSource: Int,
        owner: String?,
        name: String?,
        descriptor: String?,
        isInterface: Boolean
    ) {
        // Excluded classes keep their original call
        if (owner == mMethodOwner && name == mMethodName && descriptor == mMethodDesc
            && className != "com/zaz/lib/base/utils/HiSPUtil" && className != "com/zaz/lib/base/utils/SPUtilJ" && className != "com/zaz/lib/base/utils/ImportSP2MMKV"
        ) {
            println(
                "ReplaceSPVisitor visitMethodInsn className:" + className + " mCallerMethodName:" + mCallerMethodName
            )
            println(
                "ReplaceSPVisitor visitMethodInsn name:" + name + " owner:" + owner + ",desc:" + descriptor + ",opcodeAndSource:" + opcodeAndSource + ",isInterface:" + isInterface
            )
            // The original instruction is replaced, and the opcode becomes INVOKESTATIC whatever
            // the incoming one was.
            super.visitMethodInsn(
                Opcodes.INVOKESTATIC,
                mNewMethodOwner,
                mNewMethodName,
                mNewMethodDesc,
                isInterface
            )
        } else if (owner == mMethodOwner1 && name == mMethodName1 && descriptor == mMethodDesc1
            && className != "com/zaz/lib/base/utils/SPUtilJ"
        ) {
            println(
                "ReplaceSPVisitor visitMethodInsn className:" + className + " mCallerMethodName:" + mCallerMethodName
            )
            println(
                "ReplaceSPVisitor visitMethodInsn name:" + name + " owner:" + owner + ",desc:" + descriptor + ",opcodeAndSource:" + opcodeAndSource + ",isInterface:" + isInterface
            )
            super.visitMethodInsn(
                Opcodes.INVOKESTATIC,
                mNewMethodOwner,
                mNewMethodName1,
                mNewMethodDesc1,
                isInterface
            )
        } else {
            // Any other call, or a matching call inside an excluded class, is emitted as it was.
            super.visitMethodInsn(opcodeAndSource, owner, name, descriptor, isInterface)
        }
    }

    /**
     * Here name is the visited method's name, which AdviceAdapter received through the
     * constructor.
     */
    override fun onMethodEnter() {
        //获取当前调用该方法的方法名称
        mCallerMethodName = name
        super.onMethodEnter()
    }

    override fun onMethodExit(opcode: Int) {
        super.onMethodExit(opcode)
    }
}
