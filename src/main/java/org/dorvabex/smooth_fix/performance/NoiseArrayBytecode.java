/*
 * Requires both generateNoiseColumn, taking four ints and returning double[][], and
 * interpolateNoiseCube, whose descriptor ends in two ints and a double[][][][] return. Each must
 * hash to its expected fingerprint and hold exactly one MULTIANEWARRAY of the matching type and
 * dimension count. Each allocation is then replaced in place by a static NoiseArrayAllocation
 * call. The replacement consumes the same int dimensions from the stack and leaves the same array
 * type, so the surrounding code is unchanged. Any failed check returns false before either method
 * is modified.
 */
package org.dorvabex.smooth_fix.performance;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/** Replaces the MULTIANEWARRAY allocations of the noise column and cube methods with NoiseArrayAllocation calls. */
public final class NoiseArrayBytecode {
    private NoiseArrayBytecode() { }

    public static boolean apply(ClassNode node) {
        MultiANewArrayInsnNode column = null;
        MultiANewArrayInsnNode cube = null;
        MethodNode columnMethod = null;
        MethodNode cubeMethod = null;
        // Later matches overwrite earlier ones, so the last method of each name in class order is
        // the one checked.
        for (MethodNode method : node.methods) {
            if ("generateNoiseColumn".equals(method.name) && "(IIII)[[D".equals(method.desc)) columnMethod = method;
            if ("interpolateNoiseCube".equals(method.name) && method.desc.endsWith(";II)[[[[D")) cubeMethod = method;
        }
        // The fingerprints are checked before any allocation scan, so a body that differs anywhere
        // rejects the class.
        if (columnMethod == null || cubeMethod == null || fingerprint(columnMethod) != -1_804_660_552 ||
                fingerprint(cubeMethod) != -1_285_828_132) return false;
        for (AbstractInsnNode instruction : columnMethod.instructions) {
            if (instruction instanceof MultiANewArrayInsnNode array) {
                // A second allocation, or one with another type or dimension count, rejects the
                // class; e.g. a double[][][] in the column method fails here.
                if (column != null || !"[[D".equals(array.desc) || array.dims != 2) return false;
                column = array;
            }
        }
        for (AbstractInsnNode instruction : cubeMethod.instructions) {
            if (instruction instanceof MultiANewArrayInsnNode array) {
                if (cube != null || !"[[[[D".equals(array.desc) || array.dims != 4) return false;
                cube = array;
            }
        }
        // Both allocations must be found; if either is missing, neither method is changed.
        if (column == null || cube == null) return false;
        String owner = "org/dorvabex/smooth_fix/performance/NoiseArrayAllocation";
        // A two-dimension MULTIANEWARRAY pops two ints, matching the (II) parameters, so operand
        // order carries over to the static call; the cube call likewise takes the four ints.
        columnMethod.instructions.set(column, new MethodInsnNode(Opcodes.INVOKESTATIC,
                owner, "column", "(II)[[D", false));
        cubeMethod.instructions.set(cube, new MethodInsnNode(Opcodes.INVOKESTATIC,
                owner, "cube", "(IIII)[[[[D", false));
        return true;
    }

    /**
     * Uses the same token scheme as ModelVariantBytecode, except that type operands are kept
     * verbatim. Only calls on net/minecraft owners collapse, to minecraft-method. Jump targets are
     * not encoded.
     */
    private static int fingerprint(MethodNode method) {
        StringBuilder value = new StringBuilder();
        for (AbstractInsnNode instruction : method.instructions) {
            if (instruction.getOpcode() < 0) continue;
            value.append(instruction.getOpcode()).append(',');
            if (instruction instanceof VarInsnNode var) value.append(var.var);
            if (instruction instanceof IntInsnNode number) value.append(number.operand);
            if (instruction instanceof IincInsnNode increment) value.append(increment.var).append(':').append(increment.incr);
            if (instruction instanceof FieldInsnNode field) value.append(field.owner).append(field.name).append(field.desc);
            if (instruction instanceof TypeInsnNode type) value.append(type.desc);
            if (instruction instanceof MultiANewArrayInsnNode array) value.append(array.desc).append(array.dims);
            if (instruction instanceof LdcInsnNode constant) value.append(constant.cst);
            if (instruction instanceof MethodInsnNode call)
                value.append(call.owner.startsWith("net/minecraft/") ? "minecraft-method" : call.owner + call.name + call.desc);
            value.append(';');
        }
        return value.toString().hashCode();
    }
}
