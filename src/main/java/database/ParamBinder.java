/*
 * Declares closeable, index-based typed parameter binding; ArgsQuery.bindAll drives it, starting
 * at index 1.
 */
package database;

import java.io.Closeable;

public interface ParamBinder extends Closeable {
    void bindNull(int index);

    void bindDouble(int index, double d);

    void bindLong(int index, long v);

    void bindBlob(int index, byte[] value);

    void bindString(int index, String value);
}
