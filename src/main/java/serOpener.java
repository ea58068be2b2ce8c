import ij.IJ;
import ij.ImagePlus;
import ij.io.ImportDialog;
import ij.plugin.PlugIn;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**<pre>
 * Opens Bruker ser data in ImageJ
 * 
 * Automatically detects parameters if properties file acqus is in data directory
 * 
 * Assumes input to be 4 byte integer data
 * 
 * Supports 2D acquisition with slices as series
 *
 */
public class serOpener extends ImagePlus implements PlugIn {
	
	private static int td = 1;
	
	private static int xsize = 1;
	private static int ysize = 1;	
	private static int zsize = 1;	
	
	private static int dattype = 0;
	
	private String byteOrder = "";
	
		
	/** Opens an image using the specified path. */
	public void run(String path) {
		File f = new File(path);
		String dataDir = f.getParent();
		String title = f.getName();
		
		String sep = System.getProperty("file.separator");
		
		// Read parameter file acqus
		File acqus = new File(dataDir, "acqus");
		try {
			RandomAccessFile raProperties = new RandomAccessFile (acqus, "r");
			int equalsPos;
			String thisLine;
			
			while ((thisLine=raProperties.readLine()) != null) {
				equalsPos = thisLine.indexOf("=");
				if (thisLine.startsWith("##$TD= ")){  // TD 1D dimension x
					td = getiValue(thisLine.substring(equalsPos+1).trim());					
				}
				if (thisLine.startsWith("##$BYTORDA=")){  // B_ORDER
					// BYTORDA equal to 1 is big-endian, and any other value is little-endian.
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
		
		// Handle missing acqus file
		catch (IOException e) {
			IJ.showMessage("serOpener","File acqus not found.");
			// td 0 leaves xsize 0, which forces the import dialog even when acqu3s later sets zsize.
			zsize = 0;
			td = 0;
		}
		
		// image width is at least 256, or 0 without acqus
		xsize = td;
		// Rows are padded to at least 256 values. For example, TD=100 reads rows 256 wide, and the
		// crop below trims them back to 100.
		if (td>0 && td<256) xsize = 256;
		
		
		// Read parameter file acqu2s to get y dimension
		File acqu2s = new File(dataDir, "acqu2s");
		try {			
			RandomAccessFile raProperties = new RandomAccessFile (acqu2s, "r");			
			String thisLine;
			
			while ((thisLine=raProperties.readLine()) != null) {
				if (thisLine.startsWith("##$TD= ")){  // TD 1D dimension y 
					// Skips the 7 characters of "##$TD= " to reach the value.
					ysize = getiValue(thisLine.substring(7,thisLine.length()));					
				}
			}															
			raProperties.close();			
		}		
		// Handle missing acqu2s file
		catch (IOException e) {
			IJ.showMessage("serOpener","File acqu2s not found.");
			ysize = 0;			
		}

		// Read parameter file acqu3s to get z dimension
		File acqu3s = new File(dataDir, "acqu3s");
		try {			
			RandomAccessFile raProperties = new RandomAccessFile (acqu3s, "r");			
			String thisLine;
			
			while ((thisLine=raProperties.readLine()) != null) {
				if (thisLine.startsWith("##$TD= ")){  // TD 1D dimension z 
					zsize = getiValue(thisLine.substring(7,thisLine.length()));					
				}
			}															
			raProperties.close();			
		}
		
		// Handle missing acqu3s file
		catch (IOException e) {
			// A missing acqu3s is treated as a single plane, with no message.
			zsize = 1;
		}

		
		// Read title file
		File titleFile = new File(dataDir+sep+"pdata"+sep+"1","title");
		String imageTitle;
		
		try {	
			RandomAccessFile raProperties = new RandomAccessFile(titleFile,"r");
			imageTitle = raProperties.readLine();
			raProperties.close();			
		}
		catch (IOException e) {
			imageTitle = title;
		}
		
		
		if (xsize==0 || ysize==0 ||  zsize==0) { // no property file found
			// use import dialog to get image dimensions
			new ImportDialog(title,dataDir).openImage();			
		}					
		else {
			IJ.run("Raw...", "open='"+path+"' image='32-bit Signed' width="+xsize+
					" height="+ysize+ " offset=0 number="+zsize+" gap=0"+byteOrder);

			// Crop data in x dimension if padded		
			if (td<xsize) {
				IJ.makeRectangle(0,0,td,ysize);
				IJ.run("Crop");
			}
		}
										
		IJ.run("Rename...", "title='"+imageTitle+"'");		
				
	}

	double getdValue(String s) {
		Double Dtemp;
		try {
			Dtemp = new Double(s);
		} catch (NumberFormatException e) {
			IJ.showMessage("serOpener", "Cannot convert "+s+" to double.");
			Dtemp = null;
		}
		return Dtemp;
	}

	int getiValue(String s) {
		Integer Itemp;
		try {
			Itemp = new Integer(s);
		} catch (NumberFormatException e) {
			IJ.showMessage("serOpener", "Cannot convert "+s+" to int.");
			Itemp = 0;
		}
		return Itemp;
	}
	 
	
	

}
