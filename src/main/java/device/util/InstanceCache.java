/*
 * Keeps one lazily created instance per class, built through its no-arg constructor, with
 * double-checked creation under a class-wide lock.
 */
package device.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 实例化工具类
 */
public class InstanceCache {

  private static Map<Class, Object> instances = new ConcurrentHashMap<>();

  /**
   * 根据类型创建指定实例
   */
  public static <T> T getInstance(Class<T> clazz) {
    if (instances.get(clazz) == null) {
      synchronized (InstanceCache.class) {
        if (instances.get(clazz) == null) {
          try {
            // If construction throws, the trace is printed and nothing is stored, so getInstance
            // returns null and the next call retries.
            instances.put(clazz, clazz.newInstance());
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    }
    return (T) instances.get(clazz);
  }

  /**
   * 移除指定实例
   */
  public static Object removeInstance(Class clazz) {
    // After removal, the next getInstance builds a fresh instance.
    return instances.remove(clazz);
  }
}
