package valrorel.eft.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.List;

public class ValidatingObjectInputStream extends ObjectInputStream {

    private List<Class<?>> clazz;

    public ValidatingObjectInputStream(Class<?>... clazz) throws IOException {
        this.clazz = Arrays.asList(clazz);
    }

    public ValidatingObjectInputStream(InputStream is, Class<?>... clazz) throws IOException {
        super(is);
        this.clazz = Arrays.asList(clazz);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        // Only classes passed to the constructor may be read, including every nested field type.
        // The name is compared before any class is loaded. A name outside the list throws
        // InvalidClassException.
        boolean allowed = false;
        for (Class<?> c : clazz) {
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
