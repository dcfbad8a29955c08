package com.sun.identity.sm;

import com.iplanet.am.util.SystemProperties;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.braledex.openam.homedirectory.AMHomeDirectoryService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instantiate the instance of the smsObjectRef object used for
 * config services.
 */
public class SmsObjectResolver {


    private static final String SMS_OBJECT_PROPERTY = "com.sun.identity.sm.sms_object_class_name";
    private static final String DEFAULT_SMS_CLASS_NAME = "com.sun.identity.sm.SmsWrapperObject";
    private static final String DEPRECATED_DEFAULT_SMS_CLASS_NAME = "com.sun.identity.sm.ldap.SMSEmbeddedLdapObject";


    public static final String LOG_FILE_SYSTEM_PROPERTY = "com.sun.identity.sm.sms_json_debug.log_file";
    public static final String SMS_JSON_DEBUG_ENABLED = "com.sun.identity.sm.sms_json_debug.enabled";

    private static final Logger logger = LoggerFactory.getLogger(SmsObjectResolver.class);
    /**
     *
     * @return The class name of the default smsObjectRef.
     */
    static String getSmsObjectClass() {
        String smsObjectClass = SystemProperties.get(SMS_OBJECT_PROPERTY, DEFAULT_SMS_CLASS_NAME);
        // A configured deprecated embedded LDAP class name is mapped to the wrapper, so that
        // configuration still resolves to a loadable default.
        if (smsObjectClass.equals(DEPRECATED_DEFAULT_SMS_CLASS_NAME)) {
            smsObjectClass = DEFAULT_SMS_CLASS_NAME;
        }
        return smsObjectClass;
    }

    /**
     *
     * @return the instance of the SMSObject class or throw an exception if the class could not be created.
     * @throws SMSException if the class could not be created or is null.
     */
    public static SMSObject getSmsObjectInstance() throws SMSException {
        return ObjectHolder.INSTANCE.getSmsObjectRef();
    }

    /**
     * Provides a lazy way to retrieve a singleton instance of the SMSObject class.
     */
    private enum ObjectHolder {
        INSTANCE;


        /**
         * Built once when the enum constant is first initialised, on first use of
         * getSmsObjectInstance; class loading makes this lazy and thread-safe without locking.
         */
        private final SMSObject smsObjectRef = build();
        /**
         * Set only when build fails, so it is non-null exactly when smsObjectRef is null.
         */
        private Exception exception;

        /**
         * Retrieves the smsObjectRef.
         *
         * @return The smsObjectRef
         * @throws SMSException if the smsObjectRef is null.
         */
        SMSObject getSmsObjectRef() throws SMSException {
            // A failed build is never retried; every later call rethrows the same cause wrapped in
            // a new SMSException.
            if (smsObjectRef == null) {
                throw new SMSException(exception,
                        exception.getLocalizedMessage());
            }
            return smsObjectRef;
        }

        /**
         * Constructs a new instance of the smsClassName class name.
         *
         * @return the instance of the smsClassName class or {@code null}
         * if the class, or its JSON logging decorator, could not be created.
         */
        private SMSObject build() {
            // Any exception is caught and recorded rather than thrown, because a throw here would
            // fail enum initialisation and surface as an initialiser error instead of an
            // SMSException.
            String smsClassName = getSmsObjectClass();
            SMSObject smsObject = null;
            try {
                Class smsEntryClass = Class.forName(smsClassName);
                smsObject = (SMSObject) smsEntryClass.newInstance();

                // The decorator wraps the created object, so the returned instance is the
                // decorator whenever JSON debug is enabled.
                if (SystemProperties.getAsBoolean(SMS_JSON_DEBUG_ENABLED)) {
                    smsObject = new SmsObjectJsonLoggingDecorator(smsObject,
                            getLoggingPath());
                }
                logger.debug("Using SMS object class " + smsClassName);

            } catch (ClassNotFoundException cfe) {
                logger.debug("SMSObject class not found: " + smsClassName);
                exception = cfe;
            } catch (Exception e) {
                logger.warn("SMSEntry: error in instantiation of: " +
                        smsClassName + " Message: " + e.getMessage());
                smsObject = null;
                exception = e;
            }

            return smsObject;
        }

        /**
         * The system property overrides the debug file path from the home directory service.
         */
        private Path getLoggingPath() {
            return Paths.get(SystemProperties.get(LOG_FILE_SYSTEM_PROPERTY,
                    AMHomeDirectoryService.getHomeDirectory().getSmsDebugFile()));
        }
    }
}
