import ij.IJ;
import ij.ImagePlus;
import ij.io.ImportDialog;
import ij.plugin.PlugIn;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**<pre>
 * Opens seq file data in ImageJ
 * 
 * Automatically detects parameters if properties file reco is in data directory
 * 
 * Supports 2D acquisition with slices as series
 *
 */
public class seqOpener extends ImagePlus implements PlugIn {
	
	/**
	 * These fields are static, so values from a previous data set remain when a later set's files
	 * lack a key. Only imagetype is reset for each data set.
	 */
	private static int xsize = 1;
	private static int ysize = 1;	
	private static int zsize = 1;	
	
	private static int ymin = 0;
	
	private static int dattype = 0;	// image data format, set by d3proc:"##$DATTYPE= x" with x=1,2,3,4,5 for 8-bit, signed 16-bit, unsigned 16-bit, signed 32-bit, unsigned 32-bit
	private static int imagetype = 0;	// image type, zero for magnitude
	
	private String byteOrder = "";
	
		
	/** Opens an image using the specified path. */
	public void run(String path) {
		File f = new File(path);
		String dataDir = f.getParent();
		String title = f.getName();
		
		File reco = new File(dataDir, "reco");
		File proc2s = new File(dataDir, "proc2s");
		File d3proc = new File(dataDir, "d3proc");
		
		imagetype = 0;
		// reco is preferred, and proc2s is only read when reco is absent. reco can set type, image
		// type and byte order, while proc2s only sets byte order.
		if (reco.exists()) 	read_reco(reco);
		else {
			if (proc2s.exists()) read_proc2s(proc2s);
		}
		
		// Read d3proc for matrix and format				
		try {			
			RandomAccessFile raProperties = new RandomAccessFile (d3proc, "r");
			int equalsPos;
			String thisLine;
			
			while ((thisLine=raProperties.readLine()) != null) {
				equalsPos = thisLine.indexOf("=");
				if (thisLine.startsWith("##$IM_SIX=")){  // dimension x
					xsize = getiValue(thisLine.substring(equalsPos+1).trim());
				}
				if (thisLine.startsWith("##$IM_SIY=")){  // dimension y
					ysize = getiValue(thisLine.substring(equalsPos+1).trim());
				}
				if (thisLine.startsWith("##$IM_SIZ=")){  // dimension z 
					zsize = getiValue(thisLine.substring(equalsPos+1).trim());
				}
				// The key ends with a space, so it only matches when a blank follows '='.
				if (thisLine.startsWith("##$DATTYPE= ")){  // getting information about the data type
					dattype = getiValue(thisLine.substring(equalsPos+1).trim());
				}
				
			}															
			raProperties.close();			
		}
		
		// Handle missing d3proc file
		catch (IOException e) {
			IJ.showMessage("seqOpener","File d3proc not found.");
			// dattype 0 selects the import dialog below.
			dattype = 0;
		}
		
		// Read title file
		File titleFile = new File(dataDir, "title");
		String imageTitle;
		
		try {	
		RandomAccessFile raProperties = new RandomAccessFile(titleFile,"r");
		imageTitle = raProperties.readLine();
		raProperties.close();
		}
		catch (IOException e) {
			imageTitle = title;
		}
		
		
		// determine data type and read data
		switch (dattype) {
		case 0: // no information: use import dialog to get image dimensions
			new ImportDialog(title,dataDir).openImage();			
			break;
		case 1: // 8-bit integer data
			IJ.run("Raw...", "open='"+path+"' image='8-bit' width="+xsize+
					" height="+ysize+ " offset=0 number="+zsize+" gap=0"+byteOrder);	
			break;
		case 2: // 16-bit short data
			IJ.run("Raw...", "open='"+path+"' image='16-bit Signed' width="+xsize+
					" height="+ysize+ " offset=0 number="+zsize+" gap=0"+byteOrder);	
			break;
		case 3: // 16-bit unsigned data
			IJ.run("Raw...", "open='"+path+"' image='16-bit Unsigned' width="+xsize+
					" height="+ysize+ " offset=0 number="+zsize+" gap=0"+byteOrder);	
			break;
		case 4: // 32-bit integer data
			IJ.run("Raw...", "open='"+path+"' image='32-bit Signed' width="+xsize+
					" height="+ysize+ " offset=0 number="+zsize+" gap=0"+byteOrder);	
			break;
		case 5: // 32-bit unsigned data
			IJ.run("Raw...", "open='"+path+"' image='32-bit Unsigned' width="+xsize+
					" height="+ysize+ " offset=0 number="+zsize+" gap=0"+byteOrder);	
			break;
		// Any code above 5 is read as 32-bit unsigned.
		default: // unknown type: read as 32-bit unsigned data
			IJ.run("Raw...", "open='"+path+"' image='32-bit Unsigned' width="+xsize+
					" height="+ysize+ " offset=0 number="+zsize+" gap=0"+byteOrder);	
			break;
		}
		
		// The Fire lookup table is applied only to magnitude images. imagetype stays 0 unless reco
		// names another image type.
		if (imagetype==0) {
			IJ.run("Fire");			
		}		
		
		IJ.run("Rename...", "title='"+imageTitle+"'");		
				
	}
	
	// get information from reco
	void read_reco(File reco) {
		if (!reco.canRead()) {
			IJ.showMessage("seqOpener", "Cannot read "+reco.getPath()+".");
			return;
		}
		
		// Read parameter file reco
		try {
			RandomAccessFile raProperties = new RandomAccessFile (reco, "r");
			int equalsPos;
			String thisLine;
			
			while ((thisLine=raProperties.readLine()) != null) {
				equalsPos = thisLine.indexOf("=");
				if (thisLine.startsWith("##$RECO_wordtype=")){  // 8 bit unsigned
					// The text after '=' is compared untrimmed, so a blank after '=' prevents a
					// match and leaves dattype unchanged.
					if (thisLine.substring(equalsPos+1).equalsIgnoreCase("_8bit_unsgn_int")) {
						dattype = 1;
					}	
				}
				if (thisLine.startsWith("##$RECO_wordtype=")){  // 16 bit signed
					if (thisLine.substring(equalsPos+1).equalsIgnoreCase("_16bit_sgn_int")) {
						dattype = 2;
					}	
				}
				if (thisLine.startsWith("##$RECO_wordtype=")){  // 32 bit signed
					if (thisLine.substring(equalsPos+1).equalsIgnoreCase("_32bit_sgn_int")) {
						dattype = 4;
					}	
				}
				// Any image type other than magnitude_image counts as non-magnitude.
				if (thisLine.startsWith("##$RECO_image_type=")){  // if img type given by reco
					if (thisLine.substring(equalsPos+1).equalsIgnoreCase("magnitude_image")) {
						imagetype = 0;
					}
					else {
						imagetype = 1;
					}
				}
				// Values other than bigendian and littleendian leave byteOrder as it was.
				if (thisLine.startsWith("##$RECO_byte_order=")){  // B_ORDER
					if (thisLine.substring(equalsPos+1).equalsIgnoreCase("bigendian")) {
						byteOrder = "";  // big endian
					}
					if (thisLine.substring(equalsPos+1).equalsIgnoreCase("littleendian")) {
						byteOrder = " little-endian"; // little endian						
					}
				}
			}
			
			raProperties.close();										
		}
		
		
		catch (IOException e) {
			IJ.showMessage("seqOpener","File reco not found.");
			dattype = 0;			
		}
		
	}
	
	void read_proc2s(File proc2s) {
		if (!proc2s.canRead()) {
			IJ.showMessage("seqOpener", "Cannot read "+proc2s.getPath()+".");
			return;
		}		
		// Read parameter file proc2s
		try {
			RandomAccessFile raProperties = new RandomAccessFile (proc2s, "r");
			int equalsPos;
			String thisLine;
			
			while ((thisLine=raProperties.readLine()) != null) {
				equalsPos = thisLine.indexOf("=");
				if (thisLine.startsWith("##$BYTORDP=")){  // B_ORDER
					// BYTORDP equal to 1 is big-endian, and any other value is little-endian.
					if (getiValue(thisLine.substring(equalsPos+1).trim())==1) {
						byteOrder = "";  // big endian
					}
					else {
						byteOrder = " little-endian"; // little endian
					}
				}
			}
			raProperties.close();
		}							
		
		// Handle missing proc2s file
		catch (IOException e) {
			IJ.showMessage("seqOpener","File proc2s not found.");
			// A failed read sends the file to the import dialog unless d3proc later supplies
			// DATTYPE.
			dattype = 0;			
		}
		
	}

	double getdValue(String s) {
		Double Dtemp;
		try {
			Dtemp = new Double(s);
		} catch (NumberFormatException e) {
			IJ.showMessage("seqOpener", "Cannot convert "+s+" to double.");
			Dtemp = null;
		}
		return Dtemp;
	}

	int getiValue(String s) {
		Integer Itemp;
		try {
			Itemp = new Integer(s);
		} catch (NumberFormatException e) {
			IJ.showMessage("seqOpener", "Cannot convert "+s+" to int.");
			Itemp = 0;
		}
		return Itemp;
	}
	 
	
	

}
