package com.mimera.Pigrush;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

/**
 * Java serialization helpers. Both methods return null instead of throwing on failure.
 */
public class SerializerClass {
    /**
    * This method serializes an object into a byte[]
    * @param obj
    * @return byte[] data, or null on error
    */
    public static byte[] serializeObject(Object obj) {

    	ByteArrayOutputStream bos = new ByteArrayOutputStream();

    	try {
	    	ObjectOutput out = new ObjectOutputStream(bos);
	    	out.writeObject(obj);
	    	// The stream is closed before toByteArray so its buffered data is flushed into bos.
	    	out.close();
	    	
	    	// Get the bytes of the serialized object
	    	byte[] buf = bos.toByteArray();
	    	
	    	return buf;
	    } 
    	catch(IOException ioe) {
    		Log.e("serializeObject", "error", ioe);
    		return null;
    	}
    }
    
    /**
    * This method deserializes a byte[] into an object
    * @param bytearray
    * @return object, or null on error
    */
    public static Object deserializeObject(byte[] bytearray)
    {
    	// A null return covers both a failed read and a serialized null value.
    	Object object = null;
    	
    	try {
    		Log.d("deserializeObject", "deserializeObject: " + bytearray);
	    	ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytearray));
	    	
	    	object = in.readObject();
	    	in.close();
    	} 
    	catch(ClassNotFoundException cnfe) {
    		Log.e("deserializeObject", "class not found error", cnfe);
    	}
    	catch(IOException ioe) {
    		Log.e("deserializeObject", "io error", ioe);
    	}
    	
    	return object;
    }
}
