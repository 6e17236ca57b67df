/*
 * Abstract sample reader: subclasses start a recorder in open(), return captured sample arrays
 * from read(timeoutMs), and release the recorder in close().
 */
package com.zaldador.audio;

public abstract class AudioReader implements SampleReader {
    public interface DataListener {
        void onData(short[] samples, int len);
    }

    @Override
    public abstract void open();

    @Override
    public abstract void close();

    @Override
    public abstract short[] read(int timeoutMs);

}
