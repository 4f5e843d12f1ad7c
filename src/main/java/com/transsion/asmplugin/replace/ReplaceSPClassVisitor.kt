/*
 * Hands every method of the visited class to a ReplaceSPVisitor that wraps the next method
 * visitor, passing the class's internal name, so visit must run before any visitMethod call, as
 * ClassReader does.
 */
package com.transsion.asmplugin.replace

import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor

/**
 * @Description: 为每个方法创建ReplaceSPVisitor
 */
class ReplaceSPClassVisitor(api: Int, cv: ClassVisitor) : ClassVisitor(api, cv) {
    private var mClassName = ""

    override fun visit(
        version: Int,
        access: Int,
        name: String,
        signature: String?,
        superName: String?,
        interfaces: Array<out String>?
    ) {
        // Internal slash-form name, e.g. demo/App; it stays empty if visitMethod is reached
        // without visit.
        mClassName = name
        super.visit(version, access, name, signature, superName, interfaces)
    }

    override fun visitMethod(
        access: Int,
        name: String,
        descriptor: String,
        signature: String?,
        exceptions: Array<out String>?
    ): MethodVisitor {
        val mv = super.visitMethod(access, name, descriptor, signature, exceptions)
        return ReplaceSPVisitor(api, mv, access, name, descriptor, mClassName)
    }
}
