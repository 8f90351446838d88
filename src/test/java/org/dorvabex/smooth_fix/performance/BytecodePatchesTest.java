/*
 * Builds small classes in memory with ASM, shaped like the mod methods that the bytecode patchers
 * look for, and runs each patcher over them. The Horseman test checks both the rewritten
 * instructions and, by defining and invoking the patched class, how it behaves. The other tests
 * feed bodies that do not match the expected shape and check that the patcher returns false or 0
 * and leaves the calls as they were. The Kilt render context test also checks the exact call
 * sequence after a successful rewrite.
 */
package org.dorvabex.smooth_fix.performance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.objectweb.asm.Opcodes.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

class BytecodePatchesTest {
    /**
     * Empty public nested classes give the generated code real types to test with instanceof and
     * cast to, and they let the patched class be loaded and called.
     */
    public static class Horse {}
    public static class Boat {}
    public static class Player {}
    public static class Box {}

    private static final String HORSE = Type.getInternalName(Horse.class);
    private static final String BOAT = Type.getInternalName(Boat.class);
    private static final String PLAYER = Type.getInternalName(Player.class);
    private static final String BOX = Type.getInternalName(Box.class);
    /**
     * Only named inside generated instructions; it is never resolved as long as the config read is
     * not executed.
     */
    private static final String CFG = "net/minecraftforge/common/ForgeConfigSpec$BooleanValue";

    /**
     * Creates a public class extending Object with only a no-argument constructor; that
     * constructor is methods.get(0), so the first method a test adds afterwards sits at index 1.
     */
    private static ClassNode type(String name) {
        ClassNode node = new ClassNode();
        node.visit(V17, ACC_PUBLIC, name, null, "java/lang/Object", null);
        MethodNode init = (MethodNode) node.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
        init.visitVarInsn(ALOAD, 0);
        init.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        init.visitInsn(RETURN);
        return node;
    }

    /** The audited Horseman handler: config check, then the horse, boat and player tests. */
    private static ClassNode horsemanMixin() {
        ClassNode node = type("GeneratedEntity");
        MethodNode m = (MethodNode) node.visitMethod(ACC_PUBLIC, "handler$horseman$onGetBoundingBox", "(L" + BOX + ";)L" + BOX + ";", null, null);
        // The body has three exits: config off returns the box unchanged, this not being a Horse
        // returns the box, and a Horse whose vehicle is a Boat ridden by a Player returns grow(),
        // while anything else returns shrink().
        Label enabled = new Label(), horse = new Label(), other = new Label();
        m.visitFieldInsn(GETSTATIC, "io/github/mortuusars/horseman/Config$Common", "HORSE_IN_BOAT", "L" + CFG + ";");
        m.visitMethodInsn(INVOKEVIRTUAL, CFG, "get", "()Ljava/lang/Object;", false);
        m.visitTypeInsn(CHECKCAST, "java/lang/Boolean");
        m.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Boolean", "booleanValue", "()Z", false);
        m.visitJumpInsn(IFNE, enabled);
        m.visitVarInsn(ALOAD, 1);
        m.visitInsn(ARETURN);
        m.visitLabel(enabled);
        // Local 0 is the handler's own instance, which is what the instanceof HORSE test is
        // applied to.
        m.visitVarInsn(ALOAD, 0);
        m.visitTypeInsn(INSTANCEOF, HORSE);
        m.visitJumpInsn(IFNE, horse);
        m.visitVarInsn(ALOAD, 1);
        m.visitInsn(ARETURN);
        m.visitLabel(horse);
        m.visitVarInsn(ALOAD, 0);
        m.visitTypeInsn(CHECKCAST, HORSE);
        m.visitMethodInsn(INVOKEVIRTUAL, HORSE, "vehicle", "()Ljava/lang/Object;", false);
        // The vehicle is kept in local 2 so it can be tested against BOAT and then cast without
        // calling vehicle() twice.
        m.visitVarInsn(ASTORE, 2);
        m.visitVarInsn(ALOAD, 2);
        m.visitTypeInsn(INSTANCEOF, BOAT);
        m.visitJumpInsn(IFEQ, other);
        m.visitVarInsn(ALOAD, 2);
        m.visitTypeInsn(CHECKCAST, BOAT);
        m.visitMethodInsn(INVOKEVIRTUAL, BOAT, "rider", "()Ljava/lang/Object;", false);
        m.visitTypeInsn(INSTANCEOF, PLAYER);
        m.visitJumpInsn(IFEQ, other);
        m.visitVarInsn(ALOAD, 1);
        m.visitMethodInsn(INVOKEVIRTUAL, BOX, "grow", "()L" + BOX + ";", false);
        m.visitInsn(ARETURN);
        m.visitLabel(other);
        m.visitVarInsn(ALOAD, 1);
        m.visitMethodInsn(INVOKEVIRTUAL, BOX, "shrink", "()L" + BOX + ";", false);
        m.visitInsn(ARETURN);
        return node;
    }

    /**
     * COMPUTE_FRAMES lets ASM rebuild the stack map frames that the patched jumps need. The class
     * is defined in a fresh child loader whose parent is the test's loader, so names such as Box
     * resolve to the nested classes above.
     */
    private static Class<?> load(ClassNode node) {
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        node.accept(writer);
        byte[] bytes = writer.toByteArray();
        // The anonymous subclass exposes the protected defineClass; a null name makes the loader
        // take the name from the bytes.
        return new ClassLoader(BytecodePatchesTest.class.getClassLoader()) {
            Class<?> define() { return defineClass(null, bytes, 0, bytes.length); }
        }.define();
    }

    /**
     * Flattens a method into method calls as owner.name, field accesses as the bare field name,
     * and ACONST_NULL as "null", skipping every other instruction; tests compare these lists to
     * see which calls survived a patch.
     */
    private static List<String> calls(MethodNode method) {
        List<String> out = new ArrayList<>();
        for (AbstractInsnNode insn : method.instructions) {
            if (insn instanceof MethodInsnNode call) out.add(call.owner + "." + call.name);
            if (insn instanceof FieldInsnNode field) out.add(field.name);
            if (insn.getOpcode() == ACONST_NULL) out.add("null");
        }
        return out;
    }

    @Test
    void horsemanGuardReturnsTheBoxAtOnceForANonHorse() throws Exception {
        ClassNode node = horsemanMixin();
        // apply returns the number of methods it rewrote; 1 means the single handler matched.
        assertEquals(1, HorsemanBoundsBytecode.apply(node, HORSE, BOAT, PLAYER, BOX));
        // The patched handler must now start with ALOAD 0 followed by INSTANCEOF HORSE, so the
        // type test comes before the config read.
        AbstractInsnNode first = node.methods.get(1).instructions.getFirst();
        assertEquals(ALOAD, first.getOpcode());
        assertEquals(HORSE, ((TypeInsnNode) first.getNext()).desc);
        // The instance is a GeneratedEntity, not a Horse, so the early guard must return the very
        // same box without reaching vehicle(), grow() or shrink(), none of which Horse, Boat or
        // Box declare.
        Class<?> patched = load(node);
        Box box = new Box();
        assertSame(box, patched.getMethod("handler$horseman$onGetBoundingBox", Box.class)
                .invoke(patched.getConstructor().newInstance(), box));
    }

    @Test
    void horsemanLeavesAnUnauditedShapeAlone() {
        ClassNode node = horsemanMixin();
        // A stray INSTANCEOF String inserted at the very start breaks the expected instruction
        // shape, so the patcher must report that 0 methods changed.
        node.methods.get(1).instructions.insert(new TypeInsnNode(INSTANCEOF, "java/lang/String"));
        assertEquals(0, HorsemanBoundsBytecode.apply(node, HORSE, BOAT, PLAYER, BOX));
    }

    @Test
    void kiltRegistryCacheRefusesAnUnpinnedBodyAndLeavesItUnchanged() {
        ClassNode node = type("GameData");
        MethodNode onBake = (MethodNode) node.visitMethod(ACC_PUBLIC, "onBake",
                "(Lnet/minecraftforge/registries/IForgeRegistryInternal;Lnet/minecraftforge/registries/RegistryManager;)V", null, null);
        onBake.visitVarInsn(ALOAD, 1);
        onBake.visitMethodInsn(INVOKEVIRTUAL, "net/minecraft/class_2680", "method_26200", "()V", false);
        onBake.visitInsn(RETURN);
        // This onBake body holds only the one call, not the shape the cache patcher expects, so
        // apply returns false and calls() shows that call still in place.
        assertFalse(KiltRegistryCacheBytecode.apply(node, "net/minecraft/class_2680", "method_26200"));
        assertEquals(List.of("net/minecraft/class_2680.method_26200"), calls(onBake));
    }

    /**
     * getQuads sets both ThreadLocals from local 4, the ModelData parameter (local 0 is this),
     * then removes kilt$modelData and secondField and returns null; any secondField other than
     * kilt$renderType gives a shape the patcher must refuse.
     */
    private static ClassNode kiltModel(String secondField) {
        ClassNode node = type("KiltModel");
        MethodNode m = (MethodNode) node.visitMethod(ACC_PUBLIC, "getQuads",
                "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Lnet/minecraftforge/client/model/data/ModelData;Ljava/lang/Object;)Ljava/util/List;", null, null);
        for (String field : new String[] {"kilt$modelData", "kilt$renderType"}) {
            m.visitFieldInsn(GETSTATIC, "KiltModel", field, "Ljava/lang/ThreadLocal;");
            m.visitVarInsn(ALOAD, 4);
            m.visitMethodInsn(INVOKEVIRTUAL, "java/lang/ThreadLocal", "set", "(Ljava/lang/Object;)V", false);
        }
        for (String field : new String[] {"kilt$modelData", secondField}) {
            m.visitFieldInsn(GETSTATIC, "KiltModel", field, "Ljava/lang/ThreadLocal;");
            m.visitMethodInsn(INVOKEVIRTUAL, "java/lang/ThreadLocal", "remove", "()V", false);
        }
        m.visitInsn(ACONST_NULL);
        m.visitInsn(ARETURN);
        return node;
    }

    @Test
    void kiltRenderContextTurnsBothRemovesIntoSetDefault() {
        ClassNode node = kiltModel("kilt$renderType");
        assertTrue(KiltRenderContextBytecode.apply(node));
        // Each remove became a set: kilt$modelData now receives the value of the EMPTY field and
        // kilt$renderType receives null, while the final "null" is the original ACONST_NULL before
        // ARETURN.
        assertEquals(List.of("kilt$modelData", "java/lang/ThreadLocal.set", "kilt$renderType", "java/lang/ThreadLocal.set",
                "kilt$modelData", "EMPTY", "java/lang/ThreadLocal.set", "kilt$renderType", "null", "java/lang/ThreadLocal.set", "null"),
                calls(node.methods.get(1)));
        // With the second remove aimed at "other", the pair no longer matches and apply returns
        // false.
        assertFalse(KiltRenderContextBytecode.apply(kiltModel("other")));
    }

    @Test
    void modelVariantAndNoisePatchesRefuseUnpinnedMethods() {
        ClassNode bakery = type("ModelBakery");
        MethodNode serializer = (MethodNode) bakery.visitMethod(ACC_STATIC, "serialize", "(Ljava/util/Map;)Ljava/lang/String;", null, null);
        serializer.visitInsn(ACONST_NULL);
        serializer.visitInsn(ARETURN);
        // bake passes its Map to the static serialize and returns the result directly, which the
        // variant patcher does not accept; the one call must still be there afterwards.
        MethodNode bake = (MethodNode) bakery.visitMethod(ACC_PUBLIC, "bake", "(Ljava/lang/Object;Ljava/util/Map;)Lnet/minecraft/class_1091;", null, null);
        bake.visitVarInsn(ALOAD, 2);
        bake.visitMethodInsn(INVOKESTATIC, "ModelBakery", "serialize", "(Ljava/util/Map;)Ljava/lang/String;", false);
        bake.visitInsn(ARETURN);
        assertFalse(ModelVariantBytecode.apply(bakery, "bake", "serialize"));
        assertEquals(List.of("ModelBakery.serialize"), calls(bake));

        ClassNode noise = type("NoiseChunk");
        // generateNoiseColumn allocates a two-dimensional double array sized by arguments 1 and 2,
        // and interpolateNoiseCube allocates a four-dimensional one sized four times by argument
        // 2; neither matches what the noise patcher looks for.
        MethodNode column = (MethodNode) noise.visitMethod(ACC_PUBLIC, "generateNoiseColumn", "(IIII)[[D", null, null);
        column.visitVarInsn(ILOAD, 1);
        column.visitVarInsn(ILOAD, 2);
        column.visitMultiANewArrayInsn("[[D", 2);
        column.visitInsn(ARETURN);
        MethodNode cube = (MethodNode) noise.visitMethod(ACC_PUBLIC, "interpolateNoiseCube", "(Ljava/lang/Object;II)[[[[D", null, null);
        for (int i = 0; i < 4; i++) cube.visitVarInsn(ILOAD, 2);
        cube.visitMultiANewArrayInsn("[[[[D", 4);
        cube.visitInsn(ARETURN);
        assertFalse(NoiseArrayBytecode.apply(noise));
        // The column body has no calls, fields or null constants, so an empty list shows the
        // refused patch inserted nothing.
        assertEquals(List.of(), calls(column));
    }
}
