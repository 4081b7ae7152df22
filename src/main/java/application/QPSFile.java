/*
 * Wraps one .qps file as a java.util.Properties set of recording metadata such as start time,
 * device, fixture, state and data format version. Instances come only from the static factories,
 * which check the extension or find the single .qps file in a directory, store the path and call
 * load once. Getters then read from the in-memory properties; update copies known keys in and
 * writes the whole set back through save, and read copies the same keys out. Nothing reloads from
 * disk after construction, so later changes to the file on disk are not seen.
 */
package application;

import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class QPSFile
{
	private File qpsFile;
	/**
	 * Holds every key read from disk plus any set by update; save writes all of them, including
	 * keys outside the nine that update and read handle.
	 */
	private final Properties properties = new Properties();
	public static final String EXT = "qps";

	private QPSFile()
	{
	}

	public File getQPSFile()
	{
		return qpsFile;
	}

	public File parentDir()
	{
		return qpsFile.getParentFile();
	}

	public boolean isQPSFile()
	{
		if ( qpsFile == null )
		{
			return false;
		}
		if ( !endsWithExt( qpsFile ) )
		{
			return false;
		}
		return true;
	}

	public boolean load()
	{
		// A missing file counts as success and leaves the properties empty, so a new .qps path can
		// be opened and filled later through update.
		if ( !qpsFile.exists() )
		{
			return true;
		}
		try
		{
			FileReader fr = new FileReader( qpsFile );
			properties.load( fr );
			fr.close();
		} catch ( IOException exception )
		{
			return false;
		}
		return true;
	}

	public boolean save()
	{
		try
		{
			FileWriter fw = new FileWriter( qpsFile );
			// store rewrites the whole file with every current property; a null comment means only
			// the timestamp comment line comes before them.
			properties.store( fw, null );
			fw.close();
		} catch ( IOException exception )
		{
			return false;
		}
		return true;
	}

	public String archiveName()
	{
		if ( qpsFile == null )
		{
			return null;
		}
		return qpsFile.getName();
	}

	public FileTime fileCreationTime()
	{
		try
		{
			// The creationTime attribute is read from the file system; an IOException, such as for
			// a missing file, gives null.
			return (FileTime) Files.getAttribute( qpsFile.toPath() , "creationTime" );
		} catch ( IOException e )
		{
			return null;
		}
	}

	public Date fileCreationDate()
	{
		FileTime fileTime = fileCreationTime();
		if ( fileTime == null )
		{
			return null;
		}
		return new Date( fileTime.toMillis() );
	}

	public String started()
	{
		return properties.getProperty( "Started" );
	}

	public String saved()
	{
		return properties.getProperty( "Saved" );
	}

	public String state()
	{
		return properties.getProperty( "State" );
	}

	public String dsVersion()
	{
		return properties.getProperty( "dsVersion" );
	}

	public double dsVersionNumber()
	{
		// A missing or non-numeric dsVersion falls back to 1.0, so "2.5" yields 2.5 while "v2"
		// yields 1.0.
		String dsVersionStr = properties.getProperty( "dsVersion" );
		if ( dsVersionStr == null )
		{
			return 1.0;
		}

		double dataFormatVersion;
		try
		{
			dataFormatVersion = Double.parseDouble( dsVersionStr );
		} catch ( NumberFormatException exception )
		{
			dataFormatVersion = 1.0;
		}
		return dataFormatVersion;
	}

	public String connection()
	{
		return properties.getProperty( "Connection" );
	}

	public String qpsCaptureAppVersion()
	{
		return properties.getProperty( "CaptureAppVersion" );
	}

	public void update( Map< String , String > newValues )
	{
		// Only these nine keys are copied; other entries in newValues are ignored, and a key
		// mapped to null keeps its stored value.
		String keys[] = { "Started" , "Started_nS" , "Device" , "Fixture" , "State" ,
				"Saved" , "dsVersion" , "Connection" , "CaptureAppVersion" };
		for ( String key : keys )
		{
			String value = newValues.get( key );
			if ( value != null )
			{
				properties.setProperty( key , value );
			}
		}
		save();
	}

	public boolean isStateTemp()
	{
		String state = properties.getProperty( "State" );
		if ( state == null )
		{
			return false;
		}
		// The comparison ignores case, so "temp" and "Temp" both count as TEMP.
		return state.equalsIgnoreCase( "TEMP" );
	}

	public boolean isStatePersist()
	{
		String state = properties.getProperty( "State" );
		if ( state == null )
		{
			return false;
		}
		return state.equalsIgnoreCase( "PERSIST" );
	}

	public Map< String , String > read()
	{
		// Uses the same nine keys that update accepts and leaves out absent ones, so the returned
		// map can be passed back to update unchanged.
		Map< String , String > values = new HashMap< String , String >();

		String value = properties.getProperty( "Started" );
		if ( value != null )
		{
			values.put( "Started" , value );
		}
		value = properties.getProperty( "Started_nS" );
		if ( value != null )
		{
			values.put( "Started_nS" , value );
		}
		value = properties.getProperty( "Device" );
		if ( value != null )
		{
			values.put( "Device" , value );
		}
		value = properties.getProperty( "Fixture" );
		if ( value != null )
		{
			values.put( "Fixture" , value );
		}
		value = properties.getProperty( "State" );
		if ( value != null )
		{
			values.put( "State" , value );
		}
		value = properties.getProperty( "Saved" );
		if ( value != null )
		{
			values.put( "Saved" , value );
		}
		value = properties.getProperty( "dsVersion" );
		if ( value != null )
		{
			values.put( "dsVersion" , value );
		}
		value = properties.getProperty( "Connection" );
		if ( value != null )
		{
			values.put( "Connection" , value );
		}
		value = properties.getProperty( "CaptureAppVersion" );
		if ( value != null )
		{
			values.put( "CaptureAppVersion" , value );
		}
		return values;
	}

	public LocalDateTime startedSavedTime()
	{
		String started = properties.getProperty( "Started" );
		// Started must be present and match this pattern: four-digit year, space-separated month
		// and day, then 24-hour time; otherwise parse throws.
		DateTimeFormatter dtf = DateTimeFormatter.ofPattern( "yyyy MM dd HH:mm:ss" );
		return LocalDateTime.parse( started , dtf );
	}

	public long startedTime_nS()
	{
		String started_nS = properties.getProperty( "Started_nS" );
		// Throws NumberFormatException when Started_nS is absent or not a whole number.
		return Long.parseLong( started_nS );
	}

	public String started_nS()
	{
		return properties.getProperty( "Started_nS" );
	}

	public String device()
	{
		return properties.getProperty( "Device" );
	}

	public String fixture()
	{
		return properties.getProperty( "Fixture" );
	}

	public static QPSFile fromQPSFile( File qpsFile )
	{
		// ensure qpsFile ends with .qps extension
		if ( !endsWithExt( qpsFile ) )
		{
			return null;
		}

		// The file need not exist yet; load then leaves the properties empty.
		QPSFile obj = new QPSFile();
		obj.qpsFile = qpsFile;
		obj.load();

		return obj;
	}

	public static QPSFile fromQPSFile( String qpsFile )
	{
		return fromQPSFile( new File( qpsFile ) );
	}

	public static QPSFile fromQPSDir( File qpsDir )
	{
		if ( !qpsDir.exists() )
		{
			return null;
		}

		File[] dirFiles = qpsDir.listFiles( new FileFilter()
		{
			@Override
			public boolean accept( File file )
			{
				return endsWithExt( file );
			}
		} );

		// No .qps file, several of them, or a directory that cannot be listed all give null, so
		// the directory must hold exactly one.
		if ( dirFiles == null || dirFiles.length != 1 )
		{
			return null;
		}

		File qpsFile = new File( dirFiles[ 0 ].getAbsolutePath() );
		QPSFile obj = new QPSFile();
		obj.qpsFile = qpsFile;
		obj.load();

		return obj;
	}

	public static QPSFile fromQPSDir( String qpsDir )
	{
		return fromQPSDir( new File( qpsDir ) );
	}

	public static QPSFile fromQPSFileOrDir( File qpsFileOrDir )
	{
		QPSFile obj;
		// A path that does not exist is not a file, so it goes to fromQPSDir, which returns null
		// for it.
		if ( qpsFileOrDir.isFile() )
		{
			obj = fromQPSFile( qpsFileOrDir );
		} else
		{
			obj = fromQPSDir( qpsFileOrDir );
		}
		return obj;
	}

	public static QPSFile fromQPSFileOrDir( String qpsFileOrDir )
	{
		return fromQPSFileOrDir( new File( qpsFileOrDir ) );
	}

	public static boolean endsWithExt( File file )
	{
		// Lowercasing the name makes the test case-insensitive, so "run.QPS" passes while
		// "run.qps.bak" does not.
		return file.getName().toLowerCase().endsWith( "." + QPSFile.EXT );
	}
}
