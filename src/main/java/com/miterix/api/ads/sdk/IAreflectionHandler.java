/*
 * Calls a method by name through reflection, including methods declared on a superclass.
 * MethodInvoker collects parameter types and argument values in call order, then invoke resolves
 * the method with findMethod, starting either at the target's class or at a class given to
 * withClass, which also turns the call into a static one.
 */
package com.miterix.api.ads.sdk;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

class IAreflectionHandler {
   // Looks the method up on the class and then on each superclass in turn
   static Method findMethod(Class<?> clazz, String name, Class<?> ... parameterTypes) throws NoSuchMethodException {
      Class next;
      for(Class current = clazz; current != null; current = next) {
         try {
            return current.getDeclaredMethod(name, parameterTypes);
         } catch (NoSuchMethodException e) {
            next = current.getSuperclass();
         }
      }

      // Reached when the superclass chain ends without a match, and right away when the class
      // passed in is null.
      throw new NoSuchMethodException();
   }

   static final class MethodInvoker {
      private final Object target;
      private final String methodName;
      private Class<?> targetClass;
      private List<Class<?>> parameterTypes;
      private List<Object> arguments;
      private boolean staticCall;

      MethodInvoker(Object target, String methodName) {
         this.target = target;
         this.methodName = methodName;
         this.parameterTypes = new ArrayList();
         this.arguments = new ArrayList();
         // A null target leaves targetClass null, so invoke throws NoSuchMethodException unless
         // withClass was called.
         this.targetClass = target != null?target.getClass():null;
      }

      /**
       * Types and values are appended in pairs, so both lists stay index-aligned and must follow
       * the method's parameter order.
       */
      final MethodInvoker addArgument(Class<?> type, Object value) {
         this.parameterTypes.add(type);
         this.arguments.add(value);
         return this;
      }

      final MethodInvoker withClass(Class<?> clazz) {
         this.staticCall = true;
         this.targetClass = clazz;
         return this;
      }

      final Object invoke() throws Exception {

         Class[] types = new Class[this.parameterTypes.size()];
         types = (Class[])this.parameterTypes.toArray(types);

         Method method = IAreflectionHandler.findMethod(this.targetClass, this.methodName, types);
         Object[] args = this.arguments.toArray();
         // Static calls pass null as the receiver; an exception thrown by the called method
         // reaches the caller wrapped in InvocationTargetException.
         return this.staticCall?method.invoke(null, args):method.invoke(this.target, args);
      }
   }
}
