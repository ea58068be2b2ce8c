import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.io.ImportDialog;
import ij.plugin.PlugIn;
import ij.process.ImageProcessor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**<pre>
 * Opens rrr3iii data in ImageJ
 * 
 * Reads parameters from procs, proc2s and proc3s in the data directory
 * 
 * Assumes input to be 32-bit integer data
 * 
 * Will order into 3D blocks of xdim x ydim x zdim voxels
 *
 */
public class rrr3iiiOpener extends ImagePlus implements PlugIn {
	private static final int UINT32 = 0;
	private static final int INT32 = 1;
	
	private static final String[] types = {"uint32", "int32"};	
	
	private static int xsize = 1;
	private static int ysize = 1;	
	private static int zsize = 1;	
	
	private static int xdim = 1;
	private static int ydim = 1;	
	private static int zdim = 1;
	
	private static int ymin = 0;
	
	private static int dattype = UINT32;	
	private static int imagetype = 0;	
	
	/**
	 * Exponent for the scaling below: the data are divided by 2^-NC_proc, which multiplies them by
	 * 2^NC_proc. For example, NC_proc=2 divides by 0.25, so values grow by a factor of 4.
	 */
	private static int nc_proc = 0; // scale factor
	
	private String byteOrder = "";
	
		
	/** Opens an image using the specified path. */
	public void run(String path) {
		// Parameter files are looked up in the same directory as the data file.
		File f = new File(path);
		String dataDir = f.getParent();
		String title = f.getName();
		
		
		// YMIN_p and NC_proc default to 0 when procs lacks them
		ymin = 0;
		nc_proc = 0;
		
		// Read parameter file procs
		File procs = new File(dataDir, "procs");
		try {			
			RandomAccessFile raProperties = new RandomAccessFile (procs, "r");
			int equalsPos;
			String thisLine;
			
			while ((thisLine=raProperties.readLine()) != null) {
				equalsPos = thisLine.indexOf("=");
				if (thisLine.startsWith("##$SI=")){  // SI = read dimension
					// The key includes '=', so longer keys that begin with SI do not match. The
					// value is taken after the first '=' and trimmed.
					xsize = getiValue(thisLine.substring(equalsPos+1).trim());
				}
				if (thisLine.startsWith("##$XDIM=")){  // XDIM = block size
					xdim = getiValue(thisLine.substring(equalsPos+1).trim());
				}
				if (thisLine.startsWith("##$YMIN_p=")){  // YMIN
					ymin = getiValue(thisLine.substring(equalsPos+1).trim());
				}
				if (thisLine.startsWith("##$NC_proc=")){  
					nc_proc = getiValue(thisLine.substring(equalsPos+1).trim());
				}
			}															
			raProperties.close();													
		}
		
		// Handle missing procs file
		catch (IOException e) {
			IJ.showMessage("rrr3iiiOpener","File procs not found.");
			xsize = 0;
			xdim = 0;
		}
		
		// Read parameter file proc2s
		File proc2s = new File(dataDir, "proc2s");
		try {			
			RandomAccessFile raProperties = new RandomAccessFile (proc2s, "r");
			int equalsPos;
			String thisLine;
			
			while ((thisLine=raProperties.readLine()) != null) {
				equalsPos = thisLine.indexOf("=");
				if (thisLine.startsWith("##$SI=")){  // SI = read dimension
					ysize = getiValue(thisLine.substring(equalsPos+1).trim());
				}
				if (thisLine.startsWith("##$XDIM=")){  // XDIM = block size
					ydim = getiValue(thisLine.substring(equalsPos+1).trim());
				}
				if (thisLine.startsWith("##$BYTORDP=")){  // B_ORDER
					// BYTORDP equal to 1 is big-endian, and any other value is little-endian. The
					// string is appended directly to the Raw... options.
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
			IJ.showMessage("rrr3iiiOpener","File proc2s not found.");
			ysize = 0;
			ydim = 0;
		}
		

		// Read parameter file proc3s
		File proc3s = new File(dataDir, "proc3s");
		try {			
			RandomAccessFile raProperties = new RandomAccessFile (proc3s, "r");
			int equalsPos;
			String thisLine;
			
			while ((thisLine=raProperties.readLine()) != null) {
				equalsPos = thisLine.indexOf("=");
				if (thisLine.startsWith("##$SI=")){  // SI = read dimension
					zsize = getiValue(thisLine.substring(equalsPos+1).trim());
				}
				if (thisLine.startsWith("##$XDIM=")){  // XDIM = block size
					zdim = getiValue(thisLine.substring(equalsPos+1).trim());
				}				
			}															
			raProperties.close();			
		}
		
		// Handle missing proc3s file
		catch (IOException e) {
			IJ.showMessage("rrr3iiiOpener","File proc3s not found.");
			zsize = 0;
			zdim = 0;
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
		
		// A size of 0 comes from the catch blocks above. A missing procs, proc2s or proc3s file
		// therefore falls back to the dialog.
		if (xsize==0 || ysize==0 ||  zsize==0) { // no property file found
			// use import dialog to get image dimensions
			new ImportDialog(title,dataDir).openImage();
		}		
		else {
			// read data as signed or unsigned depending on YMIN
			if (ymin < 0) {
				IJ.run("Raw...", "open='"+path+"' image='32-bit Signed' width="+xsize+
						" height="+ysize+ " offset=0 number="+zsize+" gap=0"+byteOrder);
			}
			else {
				IJ.run("Raw...", "open='"+path+"' image='32-bit Unsigned' width="+xsize+
						" height="+ysize+ " offset=0 number="+zsize+" gap=0"+byteOrder);				
			}
		}				
		
		// Apply NC_proc scaling
		IJ.run("Divide...", "value="+Math.pow(2.0, -nc_proc)+" stack");
		
		
		
		IJ.run("Rename...", "title='"+imageTitle+"'");						
		
		ImagePlus imp = WindowManager.getCurrentImage();
				
		// Blocks are only reordered when all three block sizes are positive. A missing proc file
		// sets its size to 0, which skips this step.
		if (xdim>0 && ydim>0 && zdim>0) Order(imp, xdim,ydim,zdim);	
				
	}


	double getdValue(String s) {
		Double Dtemp;
		try {
			Dtemp = new Double(s);
		} catch (NumberFormatException e) {
			IJ.showMessage("rrr3iiiOpener", "Cannot convert "+s+" to double.");
			Dtemp = null;
		}
		return Dtemp;
	}

	int getiValue(String s) {
		Integer Itemp;
		try {
			Itemp = new Integer(s);
		} catch (NumberFormatException e) {
			IJ.showMessage("rrr3iiiOpener", "Cannot convert "+s+" to int.");
			Itemp = 0;
		}
		return Itemp;
	}
	 
	// Order image to 3D blocks of dimensions xdim,ydim,zdim;
	void Order(ImagePlus imp, int xdim, int ydim, int zdim) {	
			// read image
			int w = imp.getWidth(), h = imp.getHeight(), slices = imp.getStackSize();  
			final ImageStack stack = imp.getStack();
			
			// Both buffers hold the whole stack as floats, so w*h*slices must fit in an int.
			float[] pixels = new float[w*h*slices];
			float[] opixels = new float[w*h*slices];
		
			// Read original pixel data		
			for (int k=0; k<slices; k++) {
				ImageProcessor ip = stack.getProcessor(k+1);
				for (int i=0;i<w;i++) {
					for (int j=0;j<h;j++) {					
						// Flat index with x fastest, then y, then slice. The write-back at the end
						// uses the same layout.
						pixels[i+j*w+k*w*h]=ip.getPixelValue(i,j);				
					}
				}
			}
		
			int n = 0;
			// Number of whole blocks. For example, w=h=8, slices=4, xdim=ydim=4, zdim=2 gives
			// (4/2)*(8/4)*(8/4)=8.
			int nmax = ((slices/zdim)*(h/ydim))*(w/xdim);
			// Write into output data array
			for (int k=0; k<(slices/zdim); k++) {
				for (int i=0;i<(h/ydim);i++) {
					for (int j=0;j<(w/xdim);j++) {
						IJ.showStatus(n+"/"+nmax);
						for (int kk=0; kk<(zdim); kk++) {
							for (int ii=0;ii<(ydim);ii++) {
								for (int jj=0;jj<(xdim);jj++) {
									// The file holds consecutive blocks of xdim*ydim*zdim values,
									// with x fastest. Block n is copied into block column j, block
									// row i and slab k of the output. Integer division drops
									// partial blocks, and voxels outside whole blocks stay 0 in
									// opixels.
									opixels[k*w*h*zdim+kk*w*h+i*ydim*w+ii*w+j*xdim+jj]=pixels[n*zdim*ydim*xdim+kk*ydim*xdim+ii*xdim+jj];
								}					
							}	
						}
						n++;			
					}				
				}
			}
		
			// Write ordered pixel data
			for (int k=0; k<slices; k++) {
				ImageProcessor ip = stack.getProcessor(k+1);
				for (int i=0;i<w;i++) {
					for (int j=0;j<h;j++) {
						ip.putPixelValue(i,j, opixels[i+j*w+k*w*h]);	
					}
				}
			}
		
		imp.updateAndDraw();
	}
	

}
