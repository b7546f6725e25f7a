/*
 * Binds views and listeners by reflection from annotations on an activity, fragment or holder
 * object. Each inject entry point builds a ViewFinder over a root (the activity, the freshly
 * inflated fragment view, or a given item view), assigns View fields whose names the finder
 * resolves, and, for activity and fragment, wires private methods carrying Event-marked
 * annotations as listeners. Only the class's own declared members are read, not those of
 * superclasses. Errors are printed and swallowed, so a failure leaves later steps undone without
 * reaching the caller.
 */
package com.selnetix.jutils.module.ioc;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selnetix.jutils.module.ioc.annotation.ContentView;
import com.selnetix.jutils.module.ioc.annotation.Event;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;

/**
 * ioc工具类
 */
public class ViewUtils {
    
    /** Activity */
    public static void inject(Activity activity) {
        try {

            Class<?> handlerType = activity.getClass();

            // inject annotations
            injectContentView(activity);
            // Built after setContentView so lookups see the layout just set.
            ViewFinder finder = new ViewFinder(activity);
            injectViews(activity, handlerType, finder);
            injectEvents(activity, handlerType, finder);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
    
    /** Fragment */
    public static View inject(Object handler, LayoutInflater inflater, ViewGroup parent) {
        View view = null;
        try {

            Class<?> handlerType = handler.getClass();

            // inject annotations
            view = injectContentView(handlerType, inflater, parent);
            ViewFinder finder = new ViewFinder(view);
            injectViews(handler, handlerType, finder);
            injectEvents(handler, handlerType, finder);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        // Returns the inflated view even if binding fields or listeners failed afterwards; null
        // only when there was no annotation or inflation threw.
        return view;
    }
    
    /** Adapter */
    public static void inject(Object holder, View view) {
        ViewFinder viewFinder = new ViewFinder(view);
        try {
            // Only fields are bound here; holders get no event wiring.
            injectViews(holder, holder.getClass(), viewFinder);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    //------------------------------------private-----------------------------------------
    private static View injectContentView(Class<?> clazz, LayoutInflater inflater, ViewGroup parent) {
        ContentView contentView = clazz.getAnnotation(ContentView.class);
        View contentView_result = null;
        if (contentView != null) {
            int viewId = contentView.id();
            // attachToRoot is false because the fragment framework attaches the returned view
            // itself; parent only supplies layout params.
            contentView_result = inflater.inflate(viewId, parent, false);
        }
        return contentView_result;
    }

    private static void injectEvents(Object handler, Class<?> clazz, ViewFinder finder) throws
            Throwable {
        Method[] methods = clazz.getDeclaredMethods();
        if (methods != null && methods.length > 0) {
            for (Method method : methods) {
                // 只处理修饰符仅为private的方法
                if (method.getModifiers() != Modifier.PRIVATE) {
                    continue;
                }
                Annotation[] annotations = method.getAnnotations();
                for (Annotation annotation : annotations) {
                    Class<? extends Annotation> annType = annotation.annotationType();
                    // Only annotations whose own type carries Event, such as OnPageSelected, count
                    // as listener bindings.
                    Event event = annType.getAnnotation(Event.class);
                    if (event != null) {
                        // ----get event anno----
                        Class<?> listenerType = event.listenerType();
                        String methodName = event.methodName();
                        String listenerSetter = event.listenerSetter();

                        // ----get param anno----
                        Method valueMethod = annType.getDeclaredMethod("id");
                        int[] ids = (int[]) valueMethod.invoke(annotation);

                        // A new handler and proxy are made per annotation, and the same proxy
                        // instance is set on every id it lists.
                        DynamicHandler dynamicHandler = new DynamicHandler(handler);
                        dynamicHandler.addMethod(methodName, method);
                        Object listener = Proxy.newProxyInstance(
                                listenerType.getClassLoader(),
                                new Class<?>[]{ listenerType }, dynamicHandler);
                        for (int id : ids) {
                            // Ids that resolve to no view are skipped silently.
                            View view = finder.findViewById(id);
                            if (view != null) {
                                // getMethod finds only public setters, looked up on the view's
                                // runtime class, e.g. setOnPageChangeListener for OnPageSelected.
                                Method setEventListenerMethod = view.getClass().getMethod(
                                        listenerSetter, listenerType);
                                setEventListenerMethod.invoke(view, listener);
                            }
                        }
                    }
                }
            }
        }
    }

    /** activity 注入layout */
    private static void injectContentView(Activity activity) throws Throwable {
        Class<? extends Activity> clazz = activity.getClass();
        ContentView contentView = clazz.getAnnotation(ContentView.class);
        if (contentView != null) {
            int viewId = contentView.id();
            activity.setContentView(viewId);
        }
    }

    /** 注入View binding */
    private static void injectViews(Object handler, Class<?> clazz, ViewFinder finder) throws
            Throwable {
        // Example: a TextView field named mTitle is passed by its name "mTitle" to findViewByName.
        Field[] fields = clazz.getDeclaredFields();
        if (fields != null && fields.length > 0) {
            Class<?> viewType = View.class;
            for (Field field : fields) {
                Class<?> fieldType = field.getType();
                // 过滤修饰符仅为final或仅为static的字段
                if (viewType.isAssignableFrom(fieldType)
                        && field.getModifiers() != Modifier.FINAL
                        && field.getModifiers() != Modifier.STATIC) {
                    String name = field.getName();
                    View view = finder.findViewByName(name);
                    // A field whose name resolves to no view keeps its current value.
                    if (view != null) {
                        field.setAccessible(true);
                        field.set(handler, view);
                    }
                }
            }
        }
    }
}
