/*
 * Sets up the process-wide object that native code and the other classes reach through
 * getInstance. It copies the bundled assets under resources into a private directory and creates a
 * main-looper handler, a timer map and a phantom-reference registry. It then builds the native app
 * from three paths and a parameter list, and finally initializes EGL and makes the context factory
 * and a pbuffer. initialize must finish before any other member is used, since every field is set
 * there.
 */
package com.evrinex.ak;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Stack;
import java.util.TreeMap;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

// =============================================================================
//
// Application is the bridge between Kalpana's Application and the rest of the UI.
//
// =============================================================================
public class Application extends android.app.Application
{
	public Application(android.content.Context ctx, TreeMap<String, Object> parameters)
	{
		initialize(ctx, parameters);
	}
	
	/**
	 * Same as the two-argument form, with an empty parameter list.
	 */
	public Application(android.content.Context ctx)
	{
		TreeMap<String, Object> parameters = new TreeMap<String, Object>();
		initialize(ctx, parameters);
	}
	
	/**
	 * Returns the most recently constructed instance, or null before any constructor has run.
	 */
	public static Application getInstance()
	{
		return s_app;
	}
	
	public long getInternalApp()
	{
		return m_app;
	}
	
	public Handler getHandler()
	{
		return m_handler;
	}
	
	public EGLContextFactory getEGLContextFactory()
	{
		return m_contextFty;
	}
	
	public void prepareSecondaryThreadForGL()
	{
		m_contextFty.prepareThreadForGL();
	}
			
	/**
	 * Registers d with the phantom-reference registry, keyed to referent.
	 */
	public void addDestructor(Object referent, IDestructible d)
	{
		m_phantomRefs.add(referent, d);
	}

	// -------------------------------------------------------------------------
	// Member functions.
	//
	private void initialize(android.content.Context ctx, TreeMap<String, Object> parameters)
	{
		// Set first so that getInstance already works for anything called during the rest of
		// setup.
		s_app = this;
		
		// Copy assets into app's filesystem and get data path
	    String resourcePath = copyAssets(ctx);

		// Create the handler on the main looper.
		m_handler = new Handler(Looper.getMainLooper());
		
		// Create the timers and the phantom reference type stuff.
		m_timers = new TreeMap<Long, Timer>();
		// Built after the handler, because it is given that handler.
		m_phantomRefs = new PhantomReferences(m_handler);
		
		// Create the app.
		File tmp = ctx.getDir("tmp", android.content.Context.MODE_PRIVATE);
		File prefs = ctx.getDir("prefs", android.content.Context.MODE_PRIVATE);
		// The parameters become a native list only for createApp and are released as soon as it
		// returns.
		long parametersCpp = PList.asCpp(parameters);
		m_app = createApp(resourcePath, tmp.getPath(), prefs.getPath(), parametersCpp);
		PList.unref(parametersCpp);
		checkApp();
		
		// Create the factory for GL contexts.
		EGL10 egl = (EGL10) EGLContext.getEGL();
		EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		// eglInitialize must run on this display before the factory and pbuffer use it; the
		// version numbers it writes are not used.
		egl.eglInitialize(display, version);
		m_contextFty = new EGLContextFactory();
		
		// Create the pbuffer.
		m_pbuffer = new PBuffer(this, egl, display, m_contextFty);
	}	

	/**
	 * Walks the asset tree depth-first with a stack, starting at resources, and mirrors it under
	 * the private kalpana directory. Each entry is first opened as a file; if that throws, it is
	 * taken to be a directory and queued. For example, resources/shaders fails to open and is
	 * pushed. When popped, kalpana/resources/shaders is created and its own entries are listed.
	 * Returns the copied resources directory, which initialize passes to createApp.
	 */
	private String copyAssets(android.content.Context ctx)
	{
		// First expose the directory structure within the assets.
		AssetManager assetManager = ctx.getAssets();
		Stack<String> directories = new Stack<String>();
		
		directories.push("resources");

		// Next, create a directory for the data within Kalpana's apps.
		File res = ctx.getDir("kalpana", android.content.Context.MODE_PRIVATE);
		Log.e("tag", res.getPath());

		while( !directories.empty() )
		{
			// Create the output directory.
			String path = directories.pop();
			File outputDir = null;
			try
			{
				String fullpath = res.getPath() + "/" + path;
				outputDir = new File( fullpath );
				outputDir.mkdir();
			} catch(Exception e)
			{
				Log.e("tag", e.getMessage());
				// If the output directory object cannot be made, that directory's contents are
				// skipped.
				continue;
			}
			
			// Iterate within the current directory.
			String[] files = null;
			try
			{
				files = assetManager.list(path);
			}catch (IOException e1)
			{
				Log.e("tag", e1.getMessage());
			}

			for(String file : files)
			{
				String inputFile = path + "/" + file;
				String outputFile = outputDir.getPath();
				outputFile = outputFile.concat("/");
				outputFile = outputFile.concat(file);

				// Copy the input file to the output directory.
				try
				{
					InputStream in = assetManager.open(inputFile);
					OutputStream out = new FileOutputStream(outputFile);
					copyFile(in, out);
					in.close();
					out.flush();
					out.close();
					Log.i("tag", "wrote file:" + outputFile);
				}
				catch(Exception e)
				{
					// we probably opened a directory; queue it for parsing
					Log.e("tag", e.getMessage());
					directories.push(inputFile);
				}
			}
		}
		return res.getPath() + "/resources";
	};

	/**
	 * Copies in 1024-byte chunks until read returns -1, writing only the count actually read: a
	 * 2500-byte asset goes out as 1024, 1024 and 452 bytes. Neither stream is closed here.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, read);
		}
	}

	private Timer createTimer(long cpp, double timeout)
	{
		Timer t = new Timer(cpp);
		m_timers.put(new Long(cpp), t);
		// timeout is in seconds: 1.5 becomes 1500 ms.
		long millis = (long) (1000.0f * timeout);
		m_handler.postDelayed(t, millis);
		return t;
	}

	/**
	 * cpp must have a timer from createTimer. Callbacks are removed before invalidating so the
	 * pending run is dropped, and the map entry goes last.
	 */
	private void removeTimer(long cpp)
	{
		Long key = new Long(cpp);
		Timer t = m_timers.get(key);
		m_handler.removeCallbacks(t);
		t.invalidate();
		m_timers.remove(key);
	}
	
	private byte[] createPNGData(long cpp)
	{
		Image image = Image.createFromInternal(cpp);
		Bitmap bitmap = image.copyAsBitmap();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value does not change the bytes.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] data = stream.toByteArray();
		return data;
	}
	
	// Decodes an image file into a kalpana image.
	private long loadImage(String filename)
	{
		Bitmap bitmap = BitmapFactory.decodeFile(filename);
		Image img = Image.createFromBitmap(bitmap);
		// The caller gets the native handle of the new image, not the Java wrapper.
		return img.getCpp();
	}
	
	private native long createApp(String resourcePath, String tmpPath, String prefsPath, long parameters);
	private native void checkApp();
	
	private static Application s_app;
	private Handler m_handler;
	/**
	 * Timers keyed by the native pointer they were created for, so removeTimer can find them.
	 */
	private TreeMap<Long, Timer> m_timers;
	private PhantomReferences m_phantomRefs;
	private long m_app;
	private PBuffer m_pbuffer;
	private EGLContextFactory m_contextFty;		// handles pushing and popping contexts
}
