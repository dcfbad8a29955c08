/*
 * Drives AbstractTask.execute through an anonymous subclass whose performTask records "run" and
 * then either throws a given failure or returns the work's token type. A TaskMonitor subclass
 * writes success and failure calls into recorded, and the ResultHandler writes errors into
 * handled, so each test reads the order of calls from these two lists. The tests show three
 * behaviours. A success is reported with the token type when one is returned. A DataLayerException
 * goes to the handler, is rethrown, and makes later executes do nothing. Other exceptions are
 * counted as failures each time without reaching the handler. The last test checks the messages
 * and causes of two exception types.
 */
package org.braledex.openam.sm.datalayer.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import org.braledex.am.cts.api.DataLayerException;
import org.braledex.am.cts.api.ResultHandler;
import org.braledex.am.cts.api.TokenStorageAdapter;
import org.braledex.am.cts.api.tokens.TokenType;
import org.braledex.opendj.ldap.messages.Result;
import org.junit.jupiter.api.Test;

class AbstractTaskTest {

    private final List<String> recorded = new ArrayList<>();
    private final List<Exception> handled = new ArrayList<>();
    /**
     * performTask never touches its argument, so a null adapter is enough for these tests.
     */
    private final TokenStorageAdapter adapter = null;

    /**
     * Only these three overloads record anything; every other monitor call keeps the
     * NoOpTaskMonitor behaviour.
     */
    private final TaskMonitor monitor = new NoOpTaskMonitor() {
        @Override
        public void recordTaskSuccess(TaskType taskType, long executionTimeMillis) {
            recorded.add("success " + taskType);
        }

        @Override
        public void recordTaskSuccess(TokenType type, TaskType taskType, long executionTimeMillis) {
            recorded.add("success " + type + " " + taskType);
        }

        @Override
        public void recordTaskFailure(TaskType taskType, long executionTimeMillis) {
            recorded.add("failure " + taskType);
        }
    };

    private final ResultHandler<String, Exception> handler = new ResultHandler<String, Exception>() {
        @Override
        public void processResults(String result) {
        }

        @Override
        public void processError(Exception error) {
            handled.add(error);
        }
    };

    /**
     * The failure is thrown before work runs. A failure that is not a DataLayerException must be a
     * RuntimeException, or the cast itself throws ClassCastException.
     */
    private AbstractTask<String> task(Supplier<Optional<TokenType>> work, Exception failure) {
        return new AbstractTask<String>(handler, monitor, TaskType.DELETE) {
            @Override
            public Optional<TokenType> performTask(TokenStorageAdapter adapter) throws DataLayerException {
                recorded.add("run");
                if (failure instanceof DataLayerException) {
                    throw (DataLayerException) failure;
                } else if (failure != null) {
                    throw (RuntimeException) failure;
                }
                return work.get();
            }
        };
    }

    @Test
    void recordsSuccessWithAndWithoutTokenType() throws Exception {
        // An empty Optional reports through the overload without a token type, giving "success
        // DELETE".
        task(Optional::empty, null).execute(adapter);
        // A present token type selects the other overload, giving "success SESSION DELETE".
        task(() -> Optional.of(TokenType.SESSION), null).execute(adapter);

        assertEquals(List.of("run", "success DELETE", "run", "success SESSION DELETE"), recorded);
    }

    @Test
    void dataLayerErrorIsHandledRethrownAndStopsLaterRuns() throws Exception {
        DataLayerException error = new DataLayerException("down");
        AbstractTask<String> task = task(Optional::empty, error);

        assertSame(error, assertThrows(DataLayerException.class, () -> task.execute(adapter)));
        // This second execute runs nothing, since the expected list holds only one "run" and one
        // failure.
        task.execute(adapter);

        assertEquals(List.of("run", "failure DELETE"), recorded);
        assertEquals(List.of(error), handled);
    }

    @Test
    void otherThrowableIsCountedButNotHandled() throws Exception {
        AbstractTask<String> task = task(Optional::empty, new IllegalStateException("bug"));

        assertThrows(IllegalStateException.class, () -> task.execute(adapter));
        // Unlike a DataLayerException, a runtime failure leaves the task runnable, so the second
        // execute runs and fails again.
        assertThrows(IllegalStateException.class, () -> task.execute(adapter));

        assertEquals(List.of("run", "failure DELETE", "run", "failure DELETE"), recorded);
        assertTrue(handled.isEmpty());
    }

    @Test
    void exceptionMessagesNameTheirCause() {
        LDAPException ldapError = new LDAPException(ResultCode.NO_SUCH_OBJECT, "no entry", "ou=services,dc=x", null);
        LdapOperationFailedException failed = new LdapOperationFailedException(new Result(ldapError));
        // The message puts the result code, diagnostic message and matched DN of the LDAP error on
        // separate lines after "Operation failed:".
        assertEquals("Operation failed:\nResult Code: " + ResultCode.NO_SUCH_OBJECT
                + "\nDiagnostic Message: no entry\nMatched DN: ou=services,dc=x", failed.getMessage());
        assertSame(ldapError, failed.getCause());
        // The string constructor leaves the cause unset.
        assertNull(new LdapOperationFailedException("plain").getCause());

        Task task = task(Optional::empty, null);
        // The timeout message embeds the task's own toString.
        assertEquals("Timed out whilst waiting on queue.\nTask: " + task,
                new QueueTimeoutException(task).getMessage());
        InterruptedException interrupt = new InterruptedException();
        // The two-argument form switches the wording to "Interrupted" and keeps the
        // InterruptedException as its cause.
        QueueTimeoutException interrupted = new QueueTimeoutException(task, interrupt);
        assertEquals("Interrupted whilst waiting on queue.\nTask: " + task, interrupted.getMessage());
        assertSame(interrupt, interrupted.getCause());
    }
}
