/*
 * Stand-in for the repackaged bytecode-instrumentation engine the agent drives (no registry serves
 * it): a small weaver written on ASM, with only the members the agent uses.
 */
package oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.engine.base;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;

import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.debug.DebugLogger;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.DiagnosticMonitor;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.JoinPoint;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

/**
 * Weaves the methods that its monitor specifications select. A woven method gets a LocalHolder per
 * call from the support class (the join point and monitors are made through the support class on
 * the method's first call and kept), `this` and the boxed arguments in holder.args, and for each
 * monitor, in the order of the specifications: process(holder) on entry (before) or on exit
 * (after), or preProcess(holder) on entry and postProcess(holder) on return or throw (around), with
 * holder.ret or holder.th set and the throwable rethrown. With ThrowableCaptured every catch
 * handler also hands its throwable to catchThrowable. Woven classes never get new fields or
 * methods, so a loaded class can always be retransformed (AllowHotswap).
 */
public class InstrumentorEngineBase implements InstrumentationEngineConstants {

    private static final AtomicInteger SITE_IDS = new AtomicInteger();

    private final String name;
    private final MonitorSpecificationBase[] specs;
    private final Type supportClass;
    private final boolean throwableCaptured;
    private final boolean computeFrames;
    private String[] includePatterns;
    private String[] excludePatterns;
    private final Logger debug = DebugLogger.getDefaultDebugLoggerRepository().getLogger();

    public InstrumentorEngineBase(String name, MonitorSpecificationBase[] specs, Properties settings) {
        String support = settings.getProperty("SupportClassName");
        if (support == null) {
            throw new IllegalArgumentException("The SupportClassName setting is missing");
        }
        this.name = name;
        this.specs = specs == null ? new MonitorSpecificationBase[0] : specs;
        this.supportClass = Type.getObjectType(support.replace('.', '/'));
        this.throwableCaptured = Boolean.parseBoolean(settings.getProperty("ThrowableCaptured"));
        this.computeFrames = Boolean.parseBoolean(settings.getProperty("V16ComputeFrames"));
        for (MonitorSpecificationBase spec : this.specs) {
            debug.info("[" + name + "] monitor " + spec);
        }
    }

    public void setIncludePatterns(String[] includePatterns) {
        this.includePatterns = includePatterns;
    }

    public void setExcludePatterns(String[] excludePatterns) {
        this.excludePatterns = excludePatterns;
    }

    private List<MonitorSpecificationBase> specsFor(String className) {
        List<MonitorSpecificationBase> result = new ArrayList<MonitorSpecificationBase>();
        if (ClassTypes.isAllowed(className, includePatterns, excludePatterns)) {
            for (MonitorSpecificationBase spec : specs) {
                if (spec.appliesTo(className)) {
                    result.add(spec);
                }
            }
        }
        return result;
    }

    private static List<MonitorSpecificationBase> select(List<MonitorSpecificationBase> candidates, ClassTypes type,
                                                         int access, String method, String desc) {
        List<MonitorSpecificationBase> result = new ArrayList<MonitorSpecificationBase>();
        if ((access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE | Opcodes.ACC_SYNTHETIC | Opcodes.ACC_BRIDGE)) == 0
            && !method.equals("<clinit>")) {
            for (MonitorSpecificationBase spec : candidates) {
                if (spec.expression.matches(type, method, desc)) {
                    result.add(spec);
                }
            }
        }
        return result;
    }

    /** Whether instrumentClass would weave any method of this already loaded class. */
    public boolean wouldClassBeInstrumented(Class clazz) {
        try {
            List<MonitorSpecificationBase> candidates = specsFor(clazz.getName());
            if (clazz.isInterface() || candidates.isEmpty()) {
                return false;
            }
            ClassTypes type = new ClassTypes(clazz);
            for (Method method : clazz.getDeclaredMethods()) {
                int access = method.getModifiers() | (method.isSynthetic() ? Opcodes.ACC_SYNTHETIC : 0)
                             | (method.isBridge() ? Opcodes.ACC_BRIDGE : 0);
                if (!select(candidates, type, access, method.getName(), Type.getMethodDescriptor(method)).isEmpty()) {
                    return true;
                }
            }
            for (Constructor<?> constructor : clazz.getDeclaredConstructors()) {
                int access = constructor.getModifiers() | (constructor.isSynthetic() ? Opcodes.ACC_SYNTHETIC : 0);
                if (!select(candidates, type, access, "<init>", Type.getConstructorDescriptor(constructor)).isEmpty()) {
                    return true;
                }
            }
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            debug.log(Level.FINE, "[" + name + "] cannot inspect " + clazz, t);
        }
        return false;
    }

    /** Returns the woven class bytes, or the given bytes when nothing is selected or weaving fails. */
    public byte[] instrumentClass(ClassLoader loader, String className, byte[] bytes) {
        if (bytes == null || specs.length == 0) {
            return bytes;
        }
        try {
            ClassReader reader = new ClassReader(bytes);
            if ((reader.getAccess() & (Opcodes.ACC_INTERFACE | Opcodes.ACC_MODULE)) != 0) {
                return bytes;
            }
            List<MonitorSpecificationBase> candidates = specsFor(reader.getClassName().replace('/', '.'));
            if (candidates.isEmpty()) {
                return bytes;
            }
            ClassTypes type = new ClassTypes(loader, reader);
            Scanner scanner = new Scanner(candidates, type);
            reader.accept(scanner, ClassReader.SKIP_FRAMES);
            if (scanner.selected.isEmpty()) {
                return bytes;
            }
            // Java 7 and later class files must carry frames; older ones are verified without them
            boolean frames = computeFrames || reader.readUnsignedShort(6) > Opcodes.V1_6;
            ClassWriter writer = new FrameComputingWriter(reader, frames ? ClassWriter.COMPUTE_FRAMES : ClassWriter.COMPUTE_MAXS, type);
            reader.accept(new Weaver(writer, scanner), frames ? ClassReader.EXPAND_FRAMES : ClassReader.SKIP_FRAMES);
            byte[] woven = writer.toByteArray();
            for (Map.Entry<String, List<MonitorSpecificationBase>> entry : scanner.selected.entrySet()) {
                StringBuilder types = new StringBuilder();
                for (MonitorSpecificationBase spec : entry.getValue()) {
                    types.append(types.length() == 0 ? "" : ", ").append(spec.type);
                }
                debug.info("[" + name + "] woven " + reader.getClassName().replace('/', '.') + "." + entry.getKey()
                           + " monitors: " + types);
            }
            return woven;
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            debug.log(Level.WARNING, "[" + name + "] cannot weave " + className + ", left unchanged", t);
            return bytes;
        }
    }

    /** First pass: which methods are selected, and the source file and first line of each. */
    private static final class Scanner extends ClassVisitor {
        final List<MonitorSpecificationBase> candidates;
        final ClassTypes type;
        final Map<String, List<MonitorSpecificationBase>> selected = new LinkedHashMap<String, List<MonitorSpecificationBase>>();
        final Map<String, Integer> firstLines = new HashMap<String, Integer>();
        String source;

        Scanner(List<MonitorSpecificationBase> candidates, ClassTypes type) {
            super(Opcodes.ASM9);
            this.candidates = candidates;
            this.type = type;
        }

        @Override
        public void visitSource(String source, String debug) {
            this.source = source;
        }

        @Override
        public MethodVisitor visitMethod(int access, String method, String desc, String signature, String[] exceptions) {
            final String key = method + desc;
            List<MonitorSpecificationBase> specs = select(candidates, type, access, method, desc);
            if (specs.isEmpty()) {
                return null;
            }
            selected.put(key, specs);
            return new MethodVisitor(Opcodes.ASM9) {
                @Override
                public void visitLineNumber(int line, Label start) {
                    if (!firstLines.containsKey(key)) {
                        firstLines.put(key, line);
                    }
                }
            };
        }
    }

    /** Second pass: weaves the selected methods. */
    private final class Weaver extends ClassVisitor {
        final Scanner scanner;
        String owner;
        int version;

        Weaver(ClassVisitor next, Scanner scanner) {
            super(Opcodes.ASM9, next);
            this.scanner = scanner;
        }

        @Override
        public void visit(int version, int access, String owner, String signature, String superName, String[] interfaces) {
            this.owner = owner;
            this.version = version;
            super.visit(version, access, owner, signature, superName, interfaces);
        }

        @Override
        public MethodVisitor visitMethod(int access, String method, String desc, String signature, String[] exceptions) {
            MethodVisitor next = super.visitMethod(access, method, desc, signature, exceptions);
            List<MonitorSpecificationBase> selected = scanner.selected.get(method + desc);
            if (selected == null) {
                return next;
            }
            Integer line = scanner.firstLines.get(method + desc);
            return new MethodWeaver(next, access, method, desc, this, selected, line == null ? 0 : line);
        }
    }

    private static final Type LOCAL_HOLDER = Type.getType(LocalHolder.class);
    private static final Type JOIN_POINT = Type.getType(JoinPoint.class);
    private static final Type DIAGNOSTIC_MONITOR = Type.getType(DiagnosticMonitor.class);
    private static final Type OBJECT = Type.getType(Object.class);
    private static final Type STRING = Type.getType(String.class);
    private static final Type CLASS = Type.getType(Class.class);
    private static final Type THROWABLE = Type.getType(Throwable.class);
    private static final org.objectweb.asm.commons.Method GET_LOCAL_HOLDER =
        new org.objectweb.asm.commons.Method("getLocalHolder", LOCAL_HOLDER, new Type[] {Type.INT_TYPE});
    private static final org.objectweb.asm.commons.Method CREATE_LOCAL_HOLDER =
        new org.objectweb.asm.commons.Method("createLocalHolder", LOCAL_HOLDER,
                                             new Type[] {Type.INT_TYPE, JOIN_POINT, Type.getType("[" + DIAGNOSTIC_MONITOR.getDescriptor())});
    private static final org.objectweb.asm.commons.Method CREATE_JOIN_POINT =
        new org.objectweb.asm.commons.Method("createJoinPoint", JOIN_POINT,
                                             new Type[] {CLASS, STRING, STRING, STRING, STRING, Type.INT_TYPE, STRING, STRING, STRING,
                                                         Type.getType(Map.class), Type.BOOLEAN_TYPE});
    private static final org.objectweb.asm.commons.Method GET_MONITOR =
        new org.objectweb.asm.commons.Method("getMonitor", DIAGNOSTIC_MONITOR, new Type[] {CLASS, STRING});
    private static final org.objectweb.asm.commons.Method PRE_PROCESS = handlerMethod("preProcess");
    private static final org.objectweb.asm.commons.Method POST_PROCESS = handlerMethod("postProcess");
    private static final org.objectweb.asm.commons.Method PROCESS = handlerMethod("process");
    private static final org.objectweb.asm.commons.Method CATCH_THROWABLE =
        new org.objectweb.asm.commons.Method("catchThrowable", Type.VOID_TYPE, new Type[] {THROWABLE});
    private static final org.objectweb.asm.commons.Method FOR_NAME =
        new org.objectweb.asm.commons.Method("forName", CLASS, new Type[] {STRING});

    private static org.objectweb.asm.commons.Method handlerMethod(String method) {
        return new org.objectweb.asm.commons.Method(method, Type.VOID_TYPE, new Type[] {LOCAL_HOLDER});
    }

    private final class MethodWeaver extends AdviceAdapter {
        final Weaver weaver;
        final List<MonitorSpecificationBase> specs;
        final int line;
        final int siteId = SITE_IDS.incrementAndGet();
        final Set<Label> catchHandlers = new HashSet<Label>();
        final List<Label[]> ranges = new ArrayList<Label[]>();
        boolean entered;
        int holder;
        Label rangeStart;

        MethodWeaver(MethodVisitor next, int access, String method, String desc, Weaver weaver,
                     List<MonitorSpecificationBase> specs, int line) {
            super(Opcodes.ASM9, next, access, method, desc);
            this.weaver = weaver;
            this.specs = specs;
            this.line = line;
        }

        private boolean isStatic() {
            return (methodAccess & ACC_STATIC) != 0;
        }

        private void pushThisClass() {
            if ((weaver.version & 0xFFFF) >= V1_5) {
                visitLdcInsn(Type.getObjectType(weaver.owner));
            } else {
                push(weaver.owner.replace('/', '.'));
                invokeStatic(CLASS, FOR_NAME);
            }
        }

        private void callSupport(int monitorIndex, org.objectweb.asm.commons.Method method) {
            loadLocal(holder);
            push(monitorIndex);
            putField(LOCAL_HOLDER, "monitorIndex", Type.INT_TYPE);
            loadLocal(holder);
            invokeStatic(supportClass, method);
        }

        private boolean captures(boolean returnValue) {
            for (MonitorSpecificationBase spec : specs) {
                if (returnValue ? spec.returnCaptured : spec.argumentsCaptured) {
                    return true;
                }
            }
            return false;
        }

        @Override
        protected void onMethodEnter() {
            entered = true;
            holder = newLocal(LOCAL_HOLDER);
            push(siteId);
            invokeStatic(supportClass, GET_LOCAL_HOLDER);
            storeLocal(holder);
            Label ready = new Label();
            loadLocal(holder);
            ifNonNull(ready);
            push(siteId);
            pushThisClass();
            push(weaver.scanner.source);
            push(weaver.owner);
            push(getName());
            push(methodDesc);
            push(line);
            push("");
            push("");
            push("");
            visitInsn(ACONST_NULL);
            push(isStatic());
            invokeStatic(supportClass, CREATE_JOIN_POINT);
            push(specs.size());
            newArray(DIAGNOSTIC_MONITOR);
            for (int i = 0; i < specs.size(); i++) {
                dup();
                push(i);
                pushThisClass();
                push(specs.get(i).type);
                invokeStatic(supportClass, GET_MONITOR);
                arrayStore(DIAGNOSTIC_MONITOR);
            }
            invokeStatic(supportClass, CREATE_LOCAL_HOLDER);
            storeLocal(holder);
            mark(ready);
            if (captures(false)) {
                Type[] argumentTypes = Type.getArgumentTypes(methodDesc);
                int first = isStatic() ? 0 : 1;
                loadLocal(holder);
                push(first + argumentTypes.length);
                newArray(OBJECT);
                if (!isStatic()) {
                    dup();
                    push(0);
                    loadThis();
                    arrayStore(OBJECT);
                }
                for (int i = 0; i < argumentTypes.length; i++) {
                    dup();
                    push(first + i);
                    loadArg(i);
                    valueOf(argumentTypes[i]);
                    arrayStore(OBJECT);
                }
                putField(LOCAL_HOLDER, "args", Type.getType(Object[].class));
            }
            for (int i = 0; i < specs.size(); i++) {
                if (specs.get(i).advice == ADVICE_BEFORE) {
                    callSupport(i, PROCESS);
                } else if (specs.get(i).advice == ADVICE_AROUND) {
                    callSupport(i, PRE_PROCESS);
                }
            }
            rangeStart = mark();
        }

        private void onExit() {
            for (int i = 0; i < specs.size(); i++) {
                if (specs.get(i).advice == ADVICE_AFTER) {
                    callSupport(i, PROCESS);
                } else if (specs.get(i).advice == ADVICE_AROUND) {
                    callSupport(i, POST_PROCESS);
                }
            }
        }

        @Override
        protected void onMethodExit(int opcode) {
            if (!entered || opcode == ATHROW) {
                return;
            }
            // the exit advice itself lies outside the range that the throwable handler covers
            ranges.add(new Label[] {rangeStart, mark()});
            if (opcode != RETURN && captures(true)) {
                Type returnType = Type.getReturnType(methodDesc);
                if (returnType.getSize() == 2) {
                    dup2();
                } else {
                    dup();
                }
                valueOf(returnType);
                loadLocal(holder);
                swap();
                putField(LOCAL_HOLDER, "ret", OBJECT);
            }
            onExit();
        }

        @Override
        public void visitInsn(int opcode) {
            super.visitInsn(opcode);
            if (entered && opcode >= IRETURN && opcode <= RETURN) {
                rangeStart = mark();
            }
        }

        @Override
        public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
            if (type != null) {
                catchHandlers.add(handler);
            }
            super.visitTryCatchBlock(start, end, handler, type);
        }

        @Override
        public void visitLabel(Label label) {
            super.visitLabel(label);
            if (throwableCaptured && catchHandlers.contains(label)) {
                dup();
                invokeStatic(supportClass, CATCH_THROWABLE);
            }
        }

        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            if (entered) {
                Label handler = mark();
                ranges.add(new Label[] {rangeStart, handler});
                int thrown = newLocal(THROWABLE);
                storeLocal(thrown);
                loadLocal(holder);
                loadLocal(thrown);
                putField(LOCAL_HOLDER, "th", THROWABLE);
                onExit();
                loadLocal(thrown);
                throwException();
                for (Label[] range : ranges) {
                    if (range[0].getOffset() < range[1].getOffset()) {
                        super.visitTryCatchBlock(range[0], range[1], handler, THROWABLE.getInternalName());
                    }
                }
            }
            super.visitMaxs(maxStack, maxLocals);
        }
    }

    /** Finds common super classes from class files read through the loader, loading no class. */
    private static final class FrameComputingWriter extends ClassWriter {
        private final ClassTypes types;

        FrameComputingWriter(ClassReader reader, int flags, ClassTypes types) {
            super(reader, flags);
            this.types = types;
        }

        @Override
        protected String getCommonSuperClass(String type1, String type2) {
            if (type1.equals(type2)) {
                return type1;
            }
            List<String> supers1 = new ArrayList<String>();
            for (String type = type1; type != null; ) {
                ClassReader reader = types.reader(type);
                if (reader == null || (reader.getAccess() & Opcodes.ACC_INTERFACE) != 0) {
                    return "java/lang/Object";
                }
                supers1.add(type);
                type = reader.getSuperName();
            }
            for (String type = type2; type != null; ) {
                if (supers1.contains(type)) {
                    return type;
                }
                ClassReader reader = types.reader(type);
                if (reader == null || (reader.getAccess() & Opcodes.ACC_INTERFACE) != 0) {
                    return "java/lang/Object";
                }
                type = reader.getSuperName();
            }
            return "java/lang/Object";
        }
    }
}
