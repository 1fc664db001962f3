/*
 * Uses WovenCall.holder to build LocalHolder objects for Shop's methods in this JVM, as a woven
 * call would. ActionUtils is then checked on those holders: it reads the receiver and parameters,
 * and finds methods and constructors by their hash. The remaining tests are independent and cover
 * the following: FailingAction's suspension, counted per thread and key; fault recording and
 * cloning on InvocationInfo and JdbcInvocationInfo; PropagationInfo's hex output; and DmsUtil's
 * per-thread ECID.
 */
package oracle.apmaas.agent.instrumentation.actions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import demoactions.FailingAction;
import demoapp.Shop;
import oracle.apmaas.agent.instrumentation.WovenCall;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.JdbcInvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.PropagationInfo;
import oracle.apmaas.agent.instrumentation.util.DmsUtil;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

/** The calls that actions make on the join point and on the invocation data. */
public class ActionCallsTest {

    /**
     * The descriptor of Shop.order: a String and an int in, a String out.
     */
    private static final String ORDER = "(Ljava/lang/String;I)Ljava/lang/String;";

    @Test
    public void thisAndParametersOfInstanceAndStaticJoinPoints() {
        Shop shop = new Shop();
        // For an instance join point, args starts with the receiver, so getParam index 0 gives
        // args[1] ("apple"). Index 2 is past the two parameters and gives null, and getParams
        // leaves the receiver out.
        LocalHolder instance = WovenCall.holder(Shop.class, "order", ORDER, false, "none", shop, "apple", 2);
        assertEquals(shop, ActionUtils.getThis(instance, instance.args));
        assertEquals("apple", ActionUtils.getParam(instance, instance.args, 0));
        assertEquals(2, ActionUtils.getParam(instance, instance.args, 1));
        assertNull(ActionUtils.getParam(instance, instance.args, 2));
        assertEquals(2, ActionUtils.getParamCount(instance, instance.args));
        assertArrayEquals(new Object[] {"apple", 2}, ActionUtils.getParams(instance));

        // A static join point's args hold only the parameters (int 3, long 4), so getThis is null
        // and index 0 is args[0].
        LocalHolder statik = WovenCall.holder(Shop.class, "total", "(IJ)J", true, "none", 3, 4L);
        assertNull(ActionUtils.getThis(statik, statik.args));
        assertEquals(3, ActionUtils.getParam(statik, statik.args, 0));
        assertEquals(2, ActionUtils.getParamCount(statik, statik.args));
        assertEquals(Shop.class, ActionUtils.getJoinpointClass(statik));
    }

    @Test
    public void methodsAndConstructorsAreFoundByTheirHash() throws Exception {
        LocalHolder holder = WovenCall.holder(Shop.class, "order", ORDER, false, "none", new Shop(), "apple", 2);
        Method order = Shop.class.getMethod("order", String.class, int.class);
        assertEquals(order, ActionUtils.getMethod(holder));
        assertArrayEquals(new Class[] {String.class, int.class}, ActionUtils.getParameterTypes(holder));
        // The hash from a reflected Method equals the one from the name plus the JVM descriptor,
        // which is how getMethod finds order.
        assertEquals(ActionUtils.calculateHash(order), ActionUtils.calculateMethodHash("order", ORDER));
        // The lookup also finds methods a class inherits, such as Object.hashCode; constructors go
        // by "<init>" and their descriptor.
        assertEquals(Object.class.getMethod("hashCode"),
                ActionUtils.lookupMethod(Shop.class, ActionUtils.calculateMethodHash("hashCode", "()I")));
        assertEquals(Shop.class.getConstructor(), ActionUtils.lookupConstructor(Shop.class, ActionUtils.calculateMethodHash("<init>", "()V")));
        // Slashes become dots while the array form "[L...;" is kept, which is the form
        // Class.forName expects.
        assertEquals("[Ljava.lang.String;", ActionUtils.convertTypeDescToReflectDesc("[Ljava/lang/String;"));
        assertNotNull(APMAroundAction.getTargetClassResource(holder));
    }

    @Test
    public void suspensionByKeyIsCountedPerThread() throws Exception {
        final FailingAction action = new FailingAction();
        // A resume on a key that was never suspended must not leave a count that later suspends
        // cancel out.
        action.resumeActionExecutions("key");
        assertFalse(action.areActionExecutionsSuspended("key"));
        // Two suspends and one resume leave the key still suspended, which shows the calls are
        // counted.
        action.suspendActionExecutions("key");
        action.suspendActionExecutions("key");
        action.resumeActionExecutions("key");
        assertTrue(action.areActionExecutionsSuspended("key"));
        final AtomicReference<Boolean> otherThread = new AtomicReference<Boolean>();
        // The suspension belongs to the calling thread, so another thread sees the same key as not
        // suspended.
        Thread thread = new Thread(() -> otherThread.set(action.areActionExecutionsSuspended("key")));
        thread.start();
        thread.join();
        assertFalse(otherThread.get());
        action.resumeActionExecutions("key");
        assertFalse(action.areActionExecutionsSuspended("key"));
    }

    @Test
    public void invocationFaultsAndCopies() {
        InvocationInfo invocation = new InvocationInfo("CUSTOM");
        invocation.operationName = "op";
        IllegalStateException first = new IllegalStateException("first");
        // Of the three faults, the first throwable is the one kept.
        invocation.addFaultContext(first);
        invocation.addFaultContext(new IllegalStateException("second"));
        invocation.addFaultContext("type", "code", "message");
        assertTrue(invocation.isFault);
        assertEquals(first, invocation.getErrorContext().getFaultThrowable().get());

        // The clone keeps the operation name but not the fault state; shallowCopyFaultContext
        // brings the fault over with the last message, and the copy's throwable is null.
        InvocationInfo copy = invocation.clone();
        assertEquals("op", copy.operationName);
        assertFalse(copy.isFault);
        copy.shallowCopyFaultContext(invocation);
        assertTrue(copy.isFault);
        assertEquals("message", copy.getErrorContext().getFaultMessage());
        assertNull(copy.getErrorContext().getFaultThrowable());

        // The JDBC clone keeps the JDBC genre, the URL and DEPLOYMENT_DB, whose value is "DB".
        JdbcInvocationInfo jdbc = new JdbcInvocationInfo();
        jdbc.jdbcUrl = "jdbc:x";
        jdbc.deploymentType = InvocationInfo.DEPLOYMENT_DB;
        JdbcInvocationInfo jdbcCopy = jdbc.clone();
        assertEquals("JDBC", jdbcCopy.operationGenre);
        assertEquals("jdbc:x", jdbcCopy.jdbcUrl);
        assertEquals("DB", jdbcCopy.deploymentType);
    }

    @Test
    public void propagationInfoShowsItsBytesAsHex() {
        PropagationInfo info = new PropagationInfo();
        // Each byte is shown as two lowercase hex digits, so 0x0a, 0xff becomes "0aff", and an
        // unset array prints as null.
        info.tenantId = new byte[] {0x0a, (byte) 0xff};
        assertTrue(info.toString(), info.toString().contains("tenantId: 0aff"));
        assertTrue(info.toString(), info.toString().contains("instanceGlobalSeedValue: null"));
    }

    @Test
    public void activeEcidComesFromTheThreadsContext() throws Exception {
        // The ECID stays the same within a thread, and another thread gets a different one.
        String ecid = DmsUtil.getActiveEcid();
        assertNotNull(ecid);
        assertEquals(ecid, DmsUtil.getActiveEcid());
        final AtomicReference<String> other = new AtomicReference<String>();
        Thread thread = new Thread(() -> other.set(DmsUtil.getActiveEcid()));
        thread.start();
        thread.join();
        assertNotEquals(ecid, other.get());
    }
}
