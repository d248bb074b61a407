/*
 * Turns any class loaded by name into a CryptoProvider by calling its public methods through
 * reflection. The constructor creates one instance with the no-argument constructor. Each getter
 * passes its name to a method whose name is decoded from a fixed string, then casts the result to
 * the expected type. Lookup and invocation failures surface as TlsException.
 */
package crypto;

import java.lang.reflect.Method;

public class ReflectiveInvoker extends CryptoProvider {

    public Object instance2 = null;
    public String className = "";

    /**
     * Errors from loading or instantiating the class reach the caller unchanged.
     */
    public ReflectiveInvoker(String className) throws Exception {
        Class cls = Class.forName(className);
        this.instance2 = cls.newInstance();
        this.className = className;
    }

    @Override
    public BlockProcessor getStreamCipher(String name) throws TlsException {
        return (BlockProcessor) invokeWithArgument(this.instance2, IntFormatter2.formatTriple(3520, 24, 122), name, IntFormatter2.formatTriple(3544, 23, 22));
    }

    @Override
    public CipherBase getSignature(String name) throws TlsException {
        return (CipherBase) invokeWithArgument(this.instance2, IntFormatter2.formatTriple(3567, 21, 60), name, IntFormatter2.formatTriple(3588, 19, 28));
    }

    @Override
    public StreamDigest getKeyFactory(String name) throws TlsException {
        // Any failure of the first method, including the method not existing, falls back to the
        // key-pair-generator lookup with the same name.
        try {
            return (StreamDigest) invokeWithArgument(this.instance2, IntFormatter2.formatTriple(3445, 16, 36), name, IntFormatter2.formatTriple(3461, 18, 28));
        } catch (TlsException e) {
            return getKeyPairGenerator(name);
        }
    }

    @Override
    public StreamDigest getKeyPairGenerator(String name) throws TlsException {
        return (StreamDigest) invokeWithArgument(this.instance2, IntFormatter2.formatTriple(3415, 16, 38), name, IntFormatter2.formatTriple(3431, 14, 0));
    }

    @Override
    public DataHolder getAlgorithmParameters(String name) throws TlsException {
        return (DataHolder) invokeWithArgument(this.instance2, IntFormatter2.formatTriple(3479, 21, 117), name, IntFormatter2.formatTriple(3500, 20, 102));
    }

    /**
     * Looks up the method by the exact runtime classes of the arguments, so a method declared with
     * a supertype or primitive parameter is not found. null args means a no-argument method. A
     * null argument element fails inside the try and is reported like any other error.
     */
    public static Object invokeMethod(Object instance, String methodName, Object[] args) throws TlsException {
        try {
            Class[] params = new Class[0];
            if (args != null) {
                params = new Class[args.length];
                for (int i = 0; i < args.length; i++) {
                    params[i] = args[i].getClass();
                }
            }
            Method method = instance.getClass().getMethod(methodName, params);
            return method.invoke(instance, args);
        } catch (Exception e) {
            throw new TlsException(TextUtil.appendAndGet(3188, 25, 95, TextUtil.appendTo(3165, 23, 51, new StringBuilder(), methodName)));
        }
    }

    /**
     * Wraps the TlsException from invokeMethod once more, adding the requested type, the name and
     * the cause's description to the message.
     */
    public static Object invokeWithArgument(Object instance, String methodName, String name, String type) throws TlsException {
        try {
            Object[] args = {name};
            return invokeMethod(instance, methodName, args);
        } catch (Exception e) {
            throw new TlsException(IntFormatter2.formatTriple(3213, 29, 14) + type + " \"" + name + IntFormatter2.formatTriple(3242, 3, 57) + ValidationException.describe(e));
        }
    }

    @Override
    public String getName() {
        return this.className;
    }

    @Override
    public Section getDigest(String name) throws TlsException {
        return (Section) invokeWithArgument(this.instance2, IntFormatter2.formatTriple(3374, 22, 81), name, IntFormatter2.formatTriple(3396, 19, 98));
    }
}
