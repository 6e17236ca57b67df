package com.zaldador.protocol;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * What a test report describes: the reader, the codec, the volume, and the recorded test objects.
 */
public class DeviceConfig {
    public String model;
    public String protocol;
    public String codecName;
    public Context context;
    public boolean isVolumnMax;
    public List<TestObject> testObjects = new ArrayList<TestObject>();

    public DeviceConfig(String model, String protocol, String codecName, Context context) {
        this.model = model;
        this.protocol = protocol;
        this.codecName = codecName;
        this.context = context;
    }

    public synchronized void addTestObject(TestObject testObject) {
        testObjects.add(testObject);
    }
}
