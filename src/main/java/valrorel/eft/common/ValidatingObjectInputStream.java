package valrorel.eft.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.List;

public class ValidatingObjectInputStream extends ObjectInputStream {

    private List<Class<?>> allowedClasses;

    /**
     * For subclasses that reimplement reading, as ObjectInputStream's own constructor without a
     * stream: they must override readObjectOverride, or every read returns null.
     */
    protected ValidatingObjectInputStream(Class<?>... allowedClasses) throws IOException {
        this.allowedClasses = Arrays.asList(allowedClasses);
    }

    public ValidatingObjectInputStream(InputStream is, Class<?>... allowedClasses) throws IOException {
        super(is);
        this.allowedClasses = Arrays.asList(allowedClasses);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        // Only classes passed to the constructor may be read, including every nested field type.
        // The name is compared before any class is loaded. A name outside the list throws
        // InvalidClassException.
        boolean allowed = false;
        for (Class<?> c : allowedClasses) {
            if (c.getName().equals(desc.getName())) {
                allowed = true;
                break;
            }
        }
        if (!allowed) {
            throw new InvalidClassException("Class mismatch: " + desc.getName());
        }
        return super.resolveClass(desc);
    }

}
