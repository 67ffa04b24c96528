/*
 * Turns the declared fields of a subclass into an ordered configuration sheet by reflection, and
 * runs prompt subtasks along the way. The subclass calls bind, which hands each of its own
 * declared fields to processField. processField reads each field's annotations and dispatches on
 * their type: Key records a key/value pair, Comment records a comment, Space and Spaces record
 * blank space, and Prompt runs a SetupSubtask-typed field. The command-line arguments given at
 * construction are the ones passed to every prompted subtask's run method.
 */
package com.wellerix.app.setup.sheet;

import com.wellerix.app.cryptography.exceptions.HSMRuntimeException;
import com.wellerix.app.setup.SetupConfiguration;
import com.wellerix.app.setup.SetupSubtask;

import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SetupConfigurationSheet extends SetupConfiguration {

    /**
     * Passed unchanged to the run method of each Prompt-annotated subtask.
     */
    private final String[] args;

    /**
     * getClass gives the runtime subclass, and getDeclaredFields covers only that class's own
     * fields, so fields inherited from a superclass are not bound.
     */
    protected void bind(String[] args) {
        Class definition = getClass();

        for (Field field : definition.getDeclaredFields()) {
            processField(field);
        }
    }

    public SetupConfigurationSheet(String[] args) {
        this.args = args;
    }

    public void processField(Field field) {

        for (Annotation annotation : field.getDeclaredAnnotations()) {
            // Needed so that private fields of the subclass can be read by field.get.
            field.setAccessible(true);

            try {
                if (annotation instanceof Key) {
                    // The value is read at bind time, so a field must already be set when bind
                    // runs.
                    super.addKeyValuePair(((Key) annotation).value(), field.get(this));
                } else if (annotation instanceof Comment) {
                    super.addComment(((Comment) annotation).value());
                } else if (annotation instanceof Spaces) {
                    super.addSpace(((Spaces) annotation).value());
                } else if (annotation instanceof Space) {
                    super.addSpace();
                } else if (annotation instanceof Prompt && SetupSubtask.class.isAssignableFrom(field.getType())) {
                    // getMethod also finds run when it is inherited, as in a subtask's subclass.
                    Method method = field.getType().getMethod("run", String[].class);
                    method.setAccessible(true);
                    // The array is wrapped in an Object[] so it arrives as the single String[]
                    // parameter of run rather than being spread as varargs.
                    method.invoke(field.get(this), new Object[]{args});
                }

            } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
                // Reflection failures are rethrown unchecked, and an exception thrown inside run
                // arrives here wrapped in InvocationTargetException.
                throw new HSMRuntimeException("Unable to set up " + field.getName(), e);
            }
        }
    }

    // Configuration Type Markers

    @Retention(RetentionPolicy.RUNTIME)
    public @interface Key {
        String value();
    }

    /**
     * Runtime retention is what lets getDeclaredAnnotations see these markers during bind.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Comment {
        String value();
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface Space {

    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface Spaces {
        int value();
    }

    // Prompter Tasks

    @Retention(RetentionPolicy.RUNTIME)
    public @interface Prompt {

    }
}
