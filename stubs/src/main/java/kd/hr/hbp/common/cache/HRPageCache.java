// Stand-in of the HR typed page cache for the plug-ins that read JSON values from a page cache.
package kd.hr.hbp.common.cache;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IPageCache;

public class HRPageCache {
    private final IPageCache cache;

    public HRPageCache(IPageCache cache) {
        this.cache = cache;
    }

    // Reads the JSON value as the given type; whole numbers in a list come back as Long (ids).
    @SuppressWarnings("unchecked")
    public <T> T get(String key, Class<T> type) {
        String value = cache.get(key);
        if (value == null) {
            return null;
        }
        if (!List.class.isAssignableFrom(type)) {
            return JSON.parseObject(value, type);
        }
        List<Object> list = new ArrayList<>();
        for (Object o : JSON.parseArray(value)) {
            list.add(o instanceof Integer ? Long.valueOf((Integer) o) : o);
        }
        return (T) list;
    }
}
