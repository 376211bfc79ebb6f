/*
 * Replacement for data binding's ObservableArrayMap (its artifact is not served): an ArrayMap that
 * tells its OnMapChangedCallbacks of each changed key, built on databinding-common's CallbackRegistry.
 */
package androidx.databinding;

import androidx.collection.ArrayMap;

public class ObservableArrayMap<K, V> extends ArrayMap<K, V> implements ObservableMap<K, V> {

    private final transient CallbackRegistry<OnMapChangedCallback, ObservableMap, Object> listeners =
            new CallbackRegistry<>(new CallbackRegistry.NotifierCallback<OnMapChangedCallback, ObservableMap, Object>() {
                @Override
                public void onNotifyCallback(OnMapChangedCallback callback, ObservableMap sender, int arg, Object key) {
                    callback.onMapChanged(sender, key);
                }
            });

    @Override
    public void addOnMapChangedCallback(OnMapChangedCallback<? extends ObservableMap<K, V>, K, V> callback) {
        listeners.add(callback);
    }

    @Override
    public void removeOnMapChangedCallback(OnMapChangedCallback<? extends ObservableMap<K, V>, K, V> callback) {
        listeners.remove(callback);
    }

    @Override
    public V put(K key, V value) {
        V old = super.put(key, value);
        listeners.notifyCallbacks(this, 0, key);
        return old;
    }

    @Override
    public V removeAt(int index) {
        K key = keyAt(index);
        V old = super.removeAt(index);
        // This stub notifies callbacks even when the removed value was null, whereas data
        // binding's ObservableArrayMap notifies from removeAt only when the removed value is
        // non-null.
        listeners.notifyCallbacks(this, 0, key);
        return old;
    }

    @Override
    public V setValueAt(int index, V value) {
        K key = keyAt(index);
        V old = super.setValueAt(index, value);
        listeners.notifyCallbacks(this, 0, key);
        return old;
    }

    @Override
    public void clear() {
        if (isEmpty()) return;
        super.clear();
        listeners.notifyCallbacks(this, 0, null);
    }
}
