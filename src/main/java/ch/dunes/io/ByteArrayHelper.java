package ch.dunes.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Aide la lecture et l'écriture depuis et vers un tableau d'octets
 */
public class ByteArrayHelper {
    /**
     * Every value is stored least significant byte first: writeInt(b, 0, 1451) gives 0xAB, 0x05,
     * 0, 0.
     */
    public final static int INT_BYTE_COUNT = 4;
    public final static int LONG_BYTE_COUNT = 8;
    
    public final static String STRING_CHAR_NAME = "us-ascii";
    
    /**
     * Strings and byte arrays start with a 4-byte length prefix, and their data follows at this
     * offset.
     */
    public final static int STRING_OFFSET = INT_BYTE_COUNT;
    public static final int BYTE_ARRAY_OFFSET = INT_BYTE_COUNT;    
    
	public ByteArrayHelper() {
		super();
	}

	private final static int BYTE_LENGTH = 8;
	
	/**
	 * @param args
	 */
	public static void main(String[] args) {
	    int l;
	    StringInfo info;
	    
		byte[] array;
		
		// This is a timing loop that runs a million encode and decode rounds; the values it reads
		// back are never checked.
		int testCount = 1000000;
		System.out.println("First test");
		for (int i = 0 ; i < testCount ; i++) {
			array = new byte[1024];
			
			writeInt(array, 0, 1451);
			writeLong(array, INT_BYTE_COUNT, 7777777777777777L);
			// The string goes at offset 12 because the int and the long take 4 + 8 bytes.
			l = writeString(array, (INT_BYTE_COUNT*3), "hello la terre !! ca va la vie ??!");
			writeInt(array, (INT_BYTE_COUNT*3) + l , 7777);
			
			int ret = readInt(array, 0);
			readLong(array, INT_BYTE_COUNT);
			info = readString(array, (INT_BYTE_COUNT*3));
			ret = readInt(array, (INT_BYTE_COUNT*3) + info.length);		    
        }
	
		
		System.out.println("Second test");
		for (int i = 0 ; i < testCount ; i++) {
			array = new byte[1024];
			
			List l2 = new Vector(4);
			l2.add(new Integer(1451));
			l2.add(new Long(7777777777777777L));
			l2.add("hello la terre !! ca va la vie ??!");
			l2.add(new Integer(7777));
			
			write(array, 0, l2);
			
			Class[] cls = new Class[4];
			cls[0] = Integer.class;
			cls[1] = Long.class;
			cls[2] = String.class;
			cls[3] = Integer.class;
			
			read(array, 0, cls);
        }			
		
		
		System.out.println("Finish");
	}
	
	
	/**
	 * 
	 * @param buffer
	 * @param pos
	 * @param list
	 * @return
	 * @throws UnsupportedOperationException
	 */
	public static int write(byte[] buffer, int pos, List list) throws UnsupportedOperationException {
	    // Each element is written right after the previous one; the return value is the total
	    // number of bytes written.
	    Iterator i = list.iterator();
	    Object o;
	    int off = 0;
	    int wPos = pos;
	    int len = 0;
	    while (i.hasNext()) {
	        o = i.next();
	        off = 0;
	        if (o instanceof Integer) {
	            off = writeInt(buffer, wPos, ((Integer) o).intValue());
	        }
	        else if (o instanceof Long) {
	            off = writeLong(buffer, wPos, ((Long) o).longValue());
	        }
	        else if (o instanceof String) {
	            off = writeString(buffer, wPos, (String) o);
	        }
	        else throw new UnsupportedOperationException("Cannot encode class : " + o.getClass().getName());
	        len += off;
	        wPos += off;
	    }
	
		return len;
	}
	
	/**
	 * Encode un int dans le tableau d'octets
	 * 
	 * @param buffer Le buffer dans le quel on encode l'objet int
	 * @param pos La position à laquelle il faut encoder l'objet
	 * @param value l'objet int à encoder
	 * 
	 * @return le nombre de bytes occupés par l'entier
	 */
	public static int writeInt(byte[] buffer, int pos, int value) {
		// The bounds check runs before anything is written, so a buffer that is too small is left
		// untouched.
		if (buffer.length < pos + INT_BYTE_COUNT) 
			throw new IndexOutOfBoundsException("buffer too small (" + buffer.length + ") for storing int at :" + pos);
		
		for (int t = 0 ; t < INT_BYTE_COUNT ; t++) {
			// Shifting right by 8*t and masking with 0xff takes byte t; the sign is preserved in
			// the top byte.
			buffer[pos + t] = (byte) ((value >> (BYTE_LENGTH * t)) & 0xff);
		}
		return INT_BYTE_COUNT;
	}
	
	/**
	 * Encode un long dans le tableau d'octets
	 * 
	 * @param buffer Le buffer dans le quel on encode l'objet long
	 * @param pos La position à laquelle il faut encoder l'objet
	 * @param value l'objet long à encoder
	 * 
	 * @return le nombre de bytes occupés par l'entier
	 */
	public static int writeLong(byte[] buffer, int pos, long value) {
	    if (buffer.length < pos + LONG_BYTE_COUNT) 
	        throw new IndexOutOfBoundsException("buffer too small (" + buffer.length + ") for storing long at :" + pos);
	    
		for (int t = 0 ; t < LONG_BYTE_COUNT ; t++) {
			buffer[pos + t] = (byte) ((value >> (BYTE_LENGTH * t)) & 0xff);
		}	
		
		return LONG_BYTE_COUNT;
	}
	

	public static int writeString(byte[] buffer, int pos, String value) {
		int writen = 0;

		try {
		    int strLen = value.length();
		    // The size counts one byte per char, because the deprecated
		    // getBytes(int,int,byte[],int) keeps only the low 8 bits of each char.
		    writen = INT_BYTE_COUNT + strLen;

		    if (buffer.length < pos + writen) {
		        throw new IndexOutOfBoundsException("buffer too small (" + buffer.length + ") for storing String.length (" + writen + ") at :" + pos);
		    }
		    
		    writeInt(buffer, pos, strLen);
		    //copy the content to the bytearray
		    value.getBytes(0, value.length(), buffer, pos + STRING_OFFSET);
		} catch (IndexOutOfBoundsException e) {
		    throw e;
		} catch (Exception e) {
		    e.printStackTrace();
		    System.err.println("Error Encoding String");
		}

		return writen;
	}
	
	
	
	/**
	 * Encode un String dans le tableau d'octets
	 * 
	 * @param buffer Le buffer dans le quel on encode l'objet String
	 * @param pos La position à laquelle il faut encoder l'objet
	 * @param value l'objet String à encoder
	 * 
	 * @return le nombre de bytes occupés par la chaine de caractères
	 */
	public static int writeString1(byte[] buffer, int pos, String value) {
	    int writen = 0;
	    
	    try {
	        // The prefix holds the encoded byte count, not the char count; chars that are not
	        // US-ASCII are replaced during encoding.
	        byte[] content = value.getBytes(STRING_CHAR_NAME);
	        int strLen = content.length;
	        writen = INT_BYTE_COUNT + strLen;	    
	        
	        if (buffer.length < pos + writen) {
	            throw new IndexOutOfBoundsException("buffer too small (" + buffer.length + ") for storing String.length (" + writen + ") at :" + pos);	        
	        }
	        
			writeInt(buffer, pos, strLen);
			System.arraycopy(content, 0, buffer, pos + INT_BYTE_COUNT, content.length);
		} catch (UnsupportedEncodingException e) {
		    System.err.println("Error Encoding String");
		}
		
		return writen;
	}
	
	
	/**
	 * Encode un tableau d'octets dans le tableau d'octets
	 * 
	 * @param buffer Le buffer dans le quel on encode le tableau
	 * @param pos La position à laquelle il faut encoder l'objet
	 * @param value le tableau d'octets à encoder
	 * 
	 * @return le nombre de bytes occupés par le tableau d'octets
	 */
	public static int writeByteArray(byte[] buffer, int pos, byte[] value) {
	    int writen = 0;
	    
	        int arrayLen = value.length;
	        writen = INT_BYTE_COUNT + arrayLen;	    
	        
	        // A buffer that is too small throws to the caller, as in writeString.
	        if (buffer.length < pos + writen) {
	            throw new IndexOutOfBoundsException("buffer too small (" + buffer.length + ") for storing byte.length (" + writen + ") at :" + pos);	        
	        }
			writeInt(buffer, pos, arrayLen);
			System.arraycopy(value, 0, buffer, pos + INT_BYTE_COUNT, value.length);
		
		return writen;
	}	
	
	/**
	 * Lit un int depuis la position donnée du tableau
	 * 
	 * @param buffer Le buffer contenant l'objet à lire
	 * @param pos La position de lecture de cet objet
	 * 
	 * @return l'objet int
	 */
	public static int readInt(byte[] buffer, int pos) {
	    int result = 0;
	    
	    for (int t = 0 ; t < INT_BYTE_COUNT ; t++) {
	        // The mask with 0xff stops sign extension of each byte; the last shift puts the sign
	        // bit back.
	        result |= ((buffer[pos + t] & 0xff)) << (BYTE_LENGTH * t);
	    }
		
	    return result;
	}
	
	/**
	 * Lit un long depuis la position donnée du tableau
	 * 
	 * @param buffer Le buffer contenant l'objet à lire
	 * @param pos La position de lecture de cet objet
	 * 
	 * @return l'objet long
	 */
	public static long readLong(byte[] buffer, int pos) {
	    long result = 0;
	    
	    for (int t = 0 ; t < LONG_BYTE_COUNT ; t++) {
	        // The cast to long comes before the shift; an int shift by 32 or more would wrap
	        // around and corrupt the value.
	        result |= ((long) (buffer[pos + t] & 0xff)) << (BYTE_LENGTH * t);
	    }
	    
        return result;
	}
	
	/**
	 * Lit une String depuis la position donnée du tableau. L'encodage de la chaine est faite avant son
	 * écriture dans le tableau. 
	 * 
	 * @param buffer Le buffer contenant l'objet à lire
	 * @param pos La position à laquelle il faut lire l'objet
	 * 
	 * @return l'objet StringInfo contenant la String et sa longueur encodée
	 */
	public static StringInfo readString1(byte[] buffer, int pos) {
	    String result = null;
	    int len = 0;
	    int readLen;
	    
	    try {
	        readLen = readInt(buffer, pos);
	        // The length returned covers the prefix too, for example 4 + 5 = 9 for "hello", so the
	        // caller can step over the whole field.
	        len = readLen + STRING_OFFSET;
	        result = new String(buffer, pos + INT_BYTE_COUNT, readLen, STRING_CHAR_NAME);
	    }
	    catch (UnsupportedEncodingException e) {
	        System.err.println("Error Decoding String");
	    }
	    
		return new StringInfo(len, result);
	}


	/**
	 * Lit une String depuis la position donnée du tableau.
	 * 
	 * @param buffer Le buffer contenant l'objet à lire
	 * @param pos La position à laquelle il faut lire l'objet
	 * 
	 * @return l'objet StringInfo contenant la String et sa longueur encodée
	 */
	public static StringInfo readString(byte[] buffer, int pos) {
		String result = null;
		int len = 0;
		int readLen;
		
		try {
			readLen = readInt(buffer, pos);
			len = readLen + STRING_OFFSET;
			//convert to string
			result = new String(buffer, 0, pos + INT_BYTE_COUNT, readLen);
		}
		catch (Exception e) {
			System.err.println("Error Decoding String");
		}
		
		return new StringInfo(len, result);
	}
	
	/**
	 * Lit un tableau d'octets depuis la position donnée du tableau.
	 * 
	 * @param buffer Le buffer contenant l'objet à lire
	 * @param pos La position à laquelle il faut lire l'objet
	 * 
	 * @return le tableau d'octets lu
	 */
	public static byte[] readByteArray(byte[] buffer, int pos) {
	    byte[] result = null;
	    int len = 0;
	    int readLen;
	    
	        readLen = readInt(buffer, pos);
	        len = readLen + BYTE_ARRAY_OFFSET;
	        // A corrupt or negative length makes this throw; nothing catches it here.
	        result = new byte[readLen];
	        System.arraycopy(buffer, pos + BYTE_ARRAY_OFFSET, result, 0, result.length);		
	    
		return result;
	}
	
	
	/**
	 * Lit une liste d'objet. Ceux-ci sont contenus dans Class. C'est-à_dire que pour chaque classe
	 * contenue dans le tableau, on instancie l'objet équivalent, on le renseigne avec les valeurs du
	 * buffer (s'il y est encodé) et on le place à la suite dans la liste. L'ordre d'apparaitre des objets
	 * dans la liste est donc le même que dans le buffer si celui-ci est encodé normallement.
	 * 
	 * @param buffer Le buffer contenant l'objet à lire
	 * @param pos La position à laquelle il faut lire l'objet
	 * @param clazz le tableau contenant les classes des objets à lire/instancer. 
	 * 
	 * @return l'objet ListInfo contenant  la liste avec les objets et la longueur de lecture du buffer
	 * @throws UnsupportedOperationException lorsqu'on ne sait pas coder l'objet contenu dans clazz.
	 * 
	 */
	public static ListInfo read(byte[] buffer, int pos, Class[] clazz) {
	    int off = 0;
	    int rPos = pos;
	    int len = 0;	    
	    Vector result = new Vector(clazz.length);
	    
	    for (int i = 0 ; i < clazz.length ; i++) {
	        off = 0;
	        Class c = clazz[i];
	        // isAssignableFrom means that passing Object.class or Number.class also selects the
	        // Integer branch.
	        if (c.isAssignableFrom(Integer.class)) {
	            int ret = readInt(buffer, rPos);
	            off = INT_BYTE_COUNT;
	            result.add(new Integer(ret));
	        }
	        else if (c.isAssignableFrom(Long.class)) {
	            long ret = readLong(buffer, rPos);
	            off = LONG_BYTE_COUNT;
	            result.add(new Long(ret));
	        }
	        else if (c.isAssignableFrom(String.class)) {
	            StringInfo ret = readString(buffer, rPos);
	            off = ret.length;
	            result.add(ret.string);
	        }
		else throw new UnsupportedOperationException("Cannot encode class : " + c.getName());	        
	        rPos += off;
	        len += off;
	    }
	    
	    return new ListInfo(len , result);
	}
	
		
	/**
	 * Utilisé juste pour l'affichage du buffer. Celui-ci affiche la combinaison de bits dans
	 * une représentation proche de la réalité
	 * 
	 * @param buffer Le buffer à afficher
	 * @param pos La position de départ de l'affichage
	 * @param len La longeur du buffer à afficher
	 * 
	 * @return une chaine de caractères contenant le buffer
	 * 
	 */
	public static String toStringBuffer(byte[] buffer, int pos, int len) {
		StringBuffer result = new StringBuffer("|");
		byte value;
		int bVal;
		
		for (int i = pos ; i < pos + len ; i++) {
			value = buffer[i];
			
			for (int t = 0 ; t < BYTE_LENGTH ; t++) {
				// Bits are printed from lowest to highest, so the byte 0x01 shows as X_______.
				bVal = (value >> t) & 1;
				if (bVal == 1)
				    result.append('X');
				else
				    result.append('_');
			}
			
			result.append('|');
		}
		
		return result.toString();
	}
	
	/**
	 * Place le résultat d'une lecture depuis un buffer. Il contient donc l'objet String
	 * mais aussi sa taille réelle dans le buffer ("/beaucoup/mieux" que s'il n'y a que l'objet
	 * string) 
	 */
	public static class StringInfo {
		public String string;
		public int length;
		/**
		 * The length is the full encoded size including the prefix, not the number of chars.
		 */
		private StringInfo(int l, String s) {
			string = s;
			length = l;
		}
	}
	
	/**
	 * Place le résultat d'une lecture depuis un buffer. 
	 */	
	public static class ListInfo {
	    public List list;
	    public int length;
	    
	    private ListInfo(int l, List ls) {
	        list = ls;
	        length = l;
	    }
	}

	/**
	 * Lit le contenu d'un InputStream dans un OutputStream
	 * 
	 * @param input
	 * @param out
	 * @param bufferSize taille du buffer
	 */
	public static void fillOutputStream(InputStream input, OutputStream out, int bufferSize) throws IOException {
		byte[] buff = new byte[bufferSize];
		// Copies until end of stream and closes neither stream; that is left to the caller.
		int len = input.read(buff);
		while (len != -1) {
			out.write(buff, 0, len);
			len = input.read(buff);
		}
	}
}
