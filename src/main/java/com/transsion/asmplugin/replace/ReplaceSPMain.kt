/*
 * Rewrites each .class file named in the arguments through ReplaceSPClassVisitor and overwrites it
 * with the result.
 */
package com.transsion.asmplugin.replace

import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes
import java.io.File

/**
 * @Description: 示例: 改写参数中的每个.class文件并写回原处
 */
fun main(args: Array<String>) {
    for (path in args) {
        val file = File(path)
        // COMPUTE_MAXS makes the writer recompute max stack and locals for every rewritten method.
        val writer = ClassWriter(ClassWriter.COMPUTE_MAXS)
        ClassReader(file.readBytes())
            .accept(ReplaceSPClassVisitor(Opcodes.ASM9, writer), ClassReader.EXPAND_FRAMES)
        file.writeBytes(writer.toByteArray())
    }
}
