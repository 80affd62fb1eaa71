package com.briridor.virtuososdk.utility;

import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

/**
 * Utility class that provides serialisation and deserialisation to convert
 * an object to and from a byte[].
 */
public final class Serialization {

	/**
	 * Private constructor so class is not instantiable
	 */
	private Serialization() {
	}

    /**
     * Serializes an object to a byte[].
     * 
     * @param obj an object
     * @return a byte[] that contains obj, or null on error
     */
    public static byte[] serializeObject(Object obj) {
        // obj must be Serializable. Otherwise writeObject throws NotSerializableException, an
        // IOException, which is logged, and null is returned.
        ObjectOutput out = null;
        try {
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          out = new ObjectOutputStream(bos);   
          out.writeObject(obj);
          byte[] yourBytes = bos.toByteArray();
          return yourBytes;
        } catch (IOException e) {
          CnCLogger.Log.e("error",e);
        } finally {
          if(out != null) {
            try {
                // Closed on every path. A failure to close is only logged and does not change the
                // returned bytes.
                out.close();
            } catch (IOException ex) {
                CnCLogger.Log.e("error2",ex);
            }
          }
        }
        return null;        
    }

    /**
     * Deserializes the bytes an object was serialized to back into an object.
     * 
     * @param b a byte[]
     * @return the object that was originally serialized, or null on error
     */
    public static Object deserializeObject(byte[] b) {
        Object object = null;
        ObjectInputStream ois = null;
        try { 
            // A null array causes a NullPointerException, which is not caught here. Malformed
            // bytes throw an IOException, and null is returned.
            ois = new ObjectInputStream(new ByteArrayInputStream(b));
            object = ois.readObject();
            return object;
        } catch (ClassNotFoundException e) {
            // Raised when the serialized class cannot be found at runtime; the caller gets null.
            CnCLogger.Log.e("class not found error",e);
        } catch(IOException ioe) {
            CnCLogger.Log.e("io error",ioe);
        } finally {
          if(ois != null) {
            try {
                // Closed on both the success and error paths. A failure to close is only logged.
                ois.close();
            } catch (IOException ex) {
                CnCLogger.Log.e("io error2",ex);
            }
          }
        }
        return null;
    } 
}
