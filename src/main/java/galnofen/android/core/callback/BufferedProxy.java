/*
 * Records method calls on a target class before an instance exists and replays them later.
 * cacheInvocation checks that the method is declared by the target class, serializes the arguments
 * into a Base64 string and stores the record under a fresh UUID. flushToInstance then looks each
 * method up by name and parameter types, decodes the arguments, invokes the method on the given
 * instance, removes the record and returns the ids it handled. Both calls share the concurrent
 * invocation map.
 */
package galnofen.android.core.callback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import galnofen.android.core.exception.InvalidArgumentException;
import galnofen.android.util.Logger;
import galnofen.android.util.UUIDGenerator;

import util.Base64;

public class BufferedProxy {
    private final Logger LOGGER = new Logger(this.getClass());
    /**
     * Keyed by generated call id; an entry stays until a flush removes it.
     */
    private ConcurrentHashMap<String, Invocation> invocationCache = new ConcurrentHashMap<String, Invocation>();
    private Class targetClass;

    public BufferedProxy(Class clazz){
        this.targetClass = clazz;
    }

    private boolean invoke(Object target, String callId, Invocation invocation,boolean isBuffered){
        try {

            // Rejects a null call id or target, a target of another class, or arguments that
            // failed to decode, because decoding returns null on error.
            if (callId == null || target == null || !this.targetClass.isInstance(target) || invocation.getArgs() == null){
                throw new InvalidArgumentException(String.format("invalid params for execute an invocation: callId=%s, target=%s, classMatched=%s, args=%s",
                        callId, target, targetClass.isInstance(target), invocation.getArgs()
                ));
            }

            Object[] args = invocation.getArgs();
            // Parameter types are those of the cached method, whatever the arguments' runtime
            // classes.
            Method runMethod = targetClass.getMethod(invocation.method,invocation.parameterTypes);
            runMethod.invoke(target, args);
            return true;
        }catch(Exception e) {
            LOGGER.e("failed to invoke to Target");
            LOGGER.e(e);
            return false;
        }
    }

    private void removeInvocation(String callId) {
        invocationCache.remove(callId);
    }

    private void saveInvocation(String callId, Invocation invocation) {
        invocationCache.put(callId, invocation);
    }

    /**
     * cache method invocation to invocationCache before the target instance is created.
     * @param method method of the target class to invoke later
     * @param serializableParameters arguments for the invocation
     * @return the generated call id
     */
    public String cacheInvocation(Method method, Serializable... serializableParameters) throws InvalidArgumentException {
        Invocation invocation = new Invocation(this.targetClass,method, serializableParameters);
        // Each call gets a new id, so caching the same method and arguments twice keeps two
        // entries and replays both.
        String callId = UUIDGenerator.generateSecureUUID();
        this.saveInvocation(callId, invocation);
        LOGGER.d("caching invocation: %s", invocation);

        return callId;
    }


    /**
     * drive all invocation in invocationCache and link to the target instance
     * @param target instance that receives the cached invocations
     * @return the call ids that were flushed
     */
    public ArrayList<String> flushToInstance(Object target){
        ArrayList<String> list;
        synchronized(this){
            // ConcurrentHashMap key-set iterators are weakly consistent, so removing entries
            // during the loop does not throw.
            Set callIds = invocationCache.keySet();
            list = new ArrayList();
            // 迭代器
            Iterator iteratorKey = callIds.iterator();

            synchronized(this){
                while(iteratorKey.hasNext()) {
                    String callId = (String) iteratorKey.next();
                    try {
                        Invocation invocation = invocationCache.get(callId);
                        LOGGER.d("BufferedProxy invoking callId:%s invocation:%s", callId, invocation);
                        // The entry is removed and its id listed whether or not this invocation
                        // returns true.
                        this.invoke(target, callId, invocation, false);
                        this.removeInvocation(callId);

                        list.add(callId);
                    }catch (Exception e){
                        LOGGER.e(e);
                    }
                }
            }

        }
        return list;

    }
    private class Invocation implements Serializable{
        String targetClassName;
        String method;
        Class[] parameterTypes;
        String args;


        private Invocation(Class target, Method method, Serializable... arguments) throws InvalidArgumentException {
            // Only methods declared directly on the target class are accepted; a method inherited
            // from a superclass fails this check.
            if (method.getDeclaringClass() != target){
                throw new InvalidArgumentException("method " + method.toString() + " is not a member of class " + target.getSimpleName());
            }
            this.targetClassName = target.getCanonicalName();
            this.method = method.getName();
            this.parameterTypes = method.getParameterTypes();
            // Arguments are serialized now, so later changes to the passed objects do not reach
            // the replay. A null from encoding surfaces later as a null args check in invoke.
            this.args = this.encodeObjectsToString(arguments);
        }
        private Object[] decodeObjectsFromString(String objString){
            try{
                ArrayList objects = new ArrayList<Object>();
                byte[] objByte = Base64.decode(objString);
                ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(objByte));

                try{
                    // The stream carries no count, so reading stops at EOFException. For example,
                    // three written arguments come back as a three-element array in order, and no
                    // arguments give an empty array that passes the null check.
                    while(true){
                        Object current = ois.readObject();
                        objects.add(current);
                    }
                }catch(EOFException eof){
                    ois.close();
                    return objects.toArray();
                }
            }catch(Exception e){
                LOGGER.e(e);
                return null;
            }
        }
        private String encodeObjectsToString(Serializable... objects) {
            try{
                List<Serializable> list = Arrays.asList(objects);
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                ObjectOutputStream out = new ObjectOutputStream(bout);
                for (Serializable object:list){
                    out.writeObject(object);
                }
                out.close();
                // Holding the bytes as Base64 text keeps the record a plain string.
                return Base64.encodeToString(bout.toByteArray(), false);
            }catch (IOException e){
                LOGGER.e(e);
                return null;
            }
        }
        public Object[] getArgs(){
            // Decodes again on each call, so every call yields fresh copies of the arguments.
            return this.decodeObjectsFromString(this.args);
        }

        @Override
        public String toString(){
            return String.format("[Invocation] class:%s method:%s args:%s", this.targetClassName, this.method, this.args);
        }

    }

}
