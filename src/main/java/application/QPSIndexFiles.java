/*
 * Locates the index and data files of one recording directory, the folder that holds a .qps file.
 * Index files are names accepted by isValidFileNameExt, and data directories are subdirectories
 * whose names start with "data". Both listings are sorted by path with data001 moved to the end,
 * while the fixed accessors always return data000, data101 and data001 in that order. The
 * directory is listed again on every call and no state beyond recDir is kept; the is... methods
 * only test whether a lookup returned null.
 */
package application;

import com.google.common.collect.Iterables;
import com.elsano.qc.utils.Utilities;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class QPSIndexFiles
{
	private File	recDir;

	private QPSIndexFiles()
	{

	}

	public static QPSIndexFiles fromRecDir( File recDir )
	{
		QPSIndexFiles qpsIndexFiles = new QPSIndexFiles();
		qpsIndexFiles.recDir = recDir;
		return qpsIndexFiles;
	}

	public static QPSIndexFiles fromQPSFile( File qpsFile )
	{
		// The parent of the .qps file becomes the recording directory.
		File recDir = new File( qpsFile.getParent() );
		return fromRecDir( recDir );
	}

	/**
	 * Files other than data001 are sorted by name (data000, data101, ...), as callers number groups
	 * by position; data001 is moved to the end. Returns null when recDir cannot be listed.
	 */
	public File[] recDirIndexFiles()
	{
		File[] datFiles = recDir.listFiles( new FilenameFilter()
		{
			@Override
			public boolean accept( File dir , String name )
			{
				return QPSIndexFiles.isValidFileNameExt( name );
			}
		} );
		if ( datFiles == null )
		{
			return null;
		}
		// File sorting compares abstract pathnames lexicographically, which for equal-width names
		// puts the numbers in order.
		Arrays.sort( datFiles );

		List< File > datFilesOrdered = new ArrayList< File >();
		int data001Index = -1;
		for ( int i = 0; i < datFiles.length; i++ )
		{
			File datFile = datFiles[ i ];
			// hold back data001 so it can be placed last
			String datFileName = datFile.getName();
			String datFileNameNoExt = Utilities.filenameNoExtension( datFileName );
			if ( datFileNameNoExt.equalsIgnoreCase( "data001" ) )
			{
				data001Index = i;
			} else
			{
				datFilesOrdered.add( datFile );
			}
		}

		// if data001 is present, add it to the end of the list
		if ( data001Index != -1 )
		{
			// For example, data000.dat, data001.dat and data101.dat come back as data000, data101,
			// data001.
			datFilesOrdered.add( datFiles[ data001Index ] );
		}

		File[] array = new File[ datFilesOrdered.size() ];
		datFilesOrdered.toArray( array );
		return array;
	}

	public File[] recDirDataDirs()
	{
		// Only directories are kept; null means recDir could not be listed, and numberRecDataDirs
		// turns that into 0.
		File[] subDirectories = recDir.listFiles( File::isDirectory );
		if ( subDirectories == null )
		{
			return null;
		}

		// sort filenames so that number is placed in order
		Arrays.sort( subDirectories );

		// filter directories for only data files
		List< File > dataDirs = new ArrayList< File >();
		int data001Index = -1;
		for ( int i = 0; i < subDirectories.length; i++ )
		{
			File subDirectory = subDirectories[ i ];
			String dirName = subDirectory.getName();
			if ( dirName.startsWith( "data" ) )
			{
				dataDirs.add( subDirectory );
				if ( dirName.equalsIgnoreCase( "data001" ) )
				{
					// Records the position within dataDirs rather than subDirectories, because the
					// removal below acts on dataDirs.
					data001Index = dataDirs.size() - 1;
				}
			}
		}

		// if data001 is present, move it to end
		if ( data001Index != -1 )
		{
			// Removing and re-adding turns data000, data001, data101 into data000, data101,
			// data001.
			File userDir = dataDirs.get( data001Index );
			dataDirs.remove( data001Index );
			dataDirs.add( userDir );
		}

		return dataDirs.toArray( File[]::new );
	}

	public int numberRecDirIndexFiles()
	{
		File[] recDirIndexFiles = recDirIndexFiles();
		if ( recDirIndexFiles == null )
		{
			// An unlistable directory and an empty one both count as zero index files.
			return 0;
		}
		return recDirIndexFiles.length;
	}

	public int numberRecDataDirs()
	{
		File[] recDirDataDirs = recDirDataDirs();
		if ( recDirDataDirs == null )
		{
			return 0;
		}
		return recDirDataDirs.length;
	}

	public File data000IndexFile()
	{
		File[] idxFiles = recDirIndexFiles();
		if ( idxFiles == null )
		{
			return null;
		}

		for ( File idxFile : idxFiles )
		{
			String idxFilePath = idxFile.getAbsolutePath();
			// Tests a substring of the lowercased absolute path, so "DATA000.DAT" is found too;
			// the first match in recDirIndexFiles order wins.
			if ( idxFilePath.toLowerCase().contains( "data000.dat" ) )
			{
				return idxFile;
			}
		}

		return null;
	}

	public File data101IndexFile()
	{
		File[] idxFiles = recDirIndexFiles();
		if ( idxFiles == null )
		{
			return null;
		}

		for ( File idxFile : idxFiles )
		{
			String idxFilePath = idxFile.getAbsolutePath();
			if ( idxFilePath.toLowerCase().contains( "data101.dat" ) )
			{
				return idxFile;
			}
		}

		return null;
	}

	public File data001IndexFile()
	{
		File[] idxFiles = recDirIndexFiles();
		if ( idxFiles == null )
		{
			return null;
		}

		for ( File idxFile : idxFiles )
		{
			String idxFilePath = idxFile.getAbsolutePath();
			if ( idxFilePath.toLowerCase().contains( "data001.dat" ) )
			{
				return idxFile;
			}
		}

		return null;
	}

	public File[] dataIndexFiles()
	{
		// return in tree order -> data000, data101, data001
		File[] idxFiles = new File[ 3 ];
		// Slots are fixed, so a missing index file leaves null in its slot instead of shifting the
		// later ones.
		idxFiles[ 0 ] = data000IndexFile();
		idxFiles[ 1 ] = data101IndexFile();
		idxFiles[ 2 ] = data001IndexFile();
		return idxFiles;
	}

	public File data000DataDir()
	{
		// Builds the path without checking that it exists; the data000DataFiles lookup does that
		// check.
		return new File( recDir.getAbsolutePath() + File.separator + "data000" );
	}

	public File data101DataDir()
	{
		return new File( recDir.getAbsolutePath() + File.separator + "data101" );
	}

	public File data001DataDir()
	{
		return new File( recDir.getAbsolutePath() + File.separator + "data001" );
	}

	public File[] dataDirs()
	{
		// return in tree order -> data000, data101, data001
		File[] dataDirs = new File[ 3 ];
		dataDirs[ 0 ] = data000DataDir();
		dataDirs[ 1 ] = data101DataDir();
		dataDirs[ 2 ] = data001DataDir();
		return dataDirs;
	}

	public File[] data000DataFiles()
	{
		File data000Dir = data000DataDir();
		if ( !data000Dir.exists() )
		{
			return null;
		}

		// A null extension array lists files of every extension, and true descends into
		// subdirectories; only files are returned, not directories.
		Collection< File > dirFiles = FileUtils.listFiles( data000Dir , null , true );
		return Iterables.toArray( dirFiles , File.class );
	}

	public File[] data101DataFiles()
	{
		File data101Dir = data101DataDir();
		if ( !data101Dir.exists() )
		{
			return null;
		}

		Collection< File > dirFiles = FileUtils.listFiles( data101Dir , null , true );
		return Iterables.toArray( dirFiles , File.class );
	}

	public File[] data001DataFiles()
	{
		File data001Dir = data001DataDir();
		if ( !data001Dir.exists() )
		{
			return null;
		}

		Collection< File > dirFiles = FileUtils.listFiles( data001Dir , null , true );
		return Iterables.toArray( dirFiles , File.class );
	}

	public File[] dataFiles( String dataDirName )
	{
		// dataDirName is appended to recDir as given, so it can name any subdirectory, such as one
		// returned by dataDirFromGroupNumber.
		File dataDir = new File( recDir.getAbsolutePath() + File.separator + dataDirName );
		if ( !dataDir.exists() )
		{
			return null;
		}

		Collection< File > dirFiles = FileUtils.listFiles( dataDir , null , true );
		File[] files = dirFiles.toArray( new File[ 0 ] );

		// sort filenames so they are in numeric order
		Arrays.sort( files );

		return files;
	}

	public boolean isData000IndexFile()
	{
		File indexFile = data000IndexFile();
		return indexFile != null;
	}

	public boolean isData101IndexFile()
	{
		File indexFile = data101IndexFile();
		return indexFile != null;
	}

	public boolean isData001IndexFile()
	{
		File indexFile = data001IndexFile();
		return indexFile != null;
	}

	public boolean isData000DataFiles()
	{
		File[] dataFiles = data000DataFiles();
		// An existing but empty directory yields an empty array and so reports true; only a
		// missing directory gives false.
		return dataFiles != null;
	}

	public boolean isData101DataFiles()
	{
		File[] dataFiles = data101DataFiles();
		return dataFiles != null;
	}

	public boolean isData001DataFiles()
	{
		File[] dataFiles = data001DataFiles();
		return dataFiles != null;
	}

	public static String dataDirFromGroupNumber( int groupNumber )
	{
		String dataDir;
		// Group 0 maps to data000 and group 1 to data101; other groups get "data1" plus the
		// number, zero-padded below 10, so 2 gives data102 and 12 gives data112.
		if ( groupNumber == 0 )
		{
			dataDir = "data000";
		} else if ( groupNumber == 1 )
		{
			dataDir = "data101";
		} else
		{
			if ( groupNumber < 10 )
			{
				dataDir = "data10" + groupNumber;
			} else
			{
				dataDir = "data1" + groupNumber;
			}
		}

		return dataDir;
	}

	public static boolean isValidFile( File file )
	{	
		String fileNameAndExt = file.getName();
		return isValidFileNameExt( fileNameAndExt );
	}

	public static boolean isValidFileNameExt(String fileNameAndExt )
	{
		String ext = "dat";
		// Pattern.matches needs the whole name to match: lowercase "data" first, then anything,
		// three digits, a dot and the extension, where the inline (?i) makes only the extension
		// case-insensitive. So "data101.DAT" matches while "Data101.dat" and "data1.dat" do not.
		final String regex = "^(data).*[0-9]{3}\\.(?i)" + ext;

		boolean isMatch = Pattern.matches( regex , fileNameAndExt );
		return isMatch;
	}
}
