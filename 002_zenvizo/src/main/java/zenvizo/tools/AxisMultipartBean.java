/*
 * Callback that fills a bean from an array of values.
 */
package zenvizo.tools;

public interface AxisMultipartBean {
    void fill(Object bean, Object val[]);
}
