/*
 * Lists JDBC drivers in two ways. First it scans every jar named on the JVM class path for a
 * META-INF/services/java.sql.Driver file and prints each of its lines beside the jar path. Then it
 * lists each driver registered with DriverManager, with its major.minor version. breakDown turns
 * the class path into jar paths, calling expand for wildcard entries. SHOW DRIVERS runs the
 * listing, and handleEvent also runs it for a command that is just DRIVERS.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.show.IShowCommand;
import oracle.dbtools.util.Logger;

public class ShowDrivers extends CommandListener implements IShowCommand  {

    private static final String DRIVERS = "drivers";

    @Override
	public String[] getShowAliases() {
		return new String[] {DRIVERS};
	}

	@Override
	public boolean handleShow(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd)
	{
        ArrayList<String> individualAL= new ArrayList<String>();
		String simpleClassPath = System.getProperty("java.class.path");
		try
		{
			individualAL = breakDown(simpleClassPath);
			ctx.write("\n");
			ctx.write("Drivers: " + Messages.getString("SHOW_DRIVERS_BY_SERVICE"));
			if (individualAL != null)
			{
			    // A jar listed more than once on the class path is read only once.
			    Set<String> already = new HashSet<String>();
			    for (String individual : individualAL)
			    {
			        if (already.contains(individual))
			            continue;
			        already.add(individual);
			        JarFile oneJar = null;
	                try
	                {
	                    oneJar = new JarFile(individual);
	                    ZipEntry zip = oneJar.getEntry("META-INF/services/java.sql.Driver");
	                    if (zip != null)
	                    {
	                        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
	                        // With REPORT, bytes that are not valid UTF-8 raise an IOException
	                        // that ends reading this jar; lines already read stay written.
	                        decoder.onMalformedInput(CodingErrorAction.REPORT);
	                        BufferedReader br = new BufferedReader(new InputStreamReader(oneJar.getInputStream(zip), decoder));
	                        String readLine = null;
	                        while ( (readLine = br.readLine() )!= null)
	                        {
	                            ctx.write(individual + " " + readLine + "\n");
	                        }
	                    }
	                }
	                catch (IOException e)
	                {
						// A missing file leaves no log entry; other read errors are logged and the
						// scan moves on to the next jar.
						if (!(e instanceof FileNotFoundException)) //file on cp that is not there
							Logger.info(ShowDrivers.class,e);
	                } finally 
	                {
	                    try
	                    {
	                        if (oneJar != null)
	                        {
	                            oneJar.close();
	                        }
	                    }
	                    catch (IOException ioe) {
	                        Logger.info(ShowDrivers.class,ioe);
	                    }	                    
	                }
			    }
			}
		} catch (Exception e) {
			Logger.info(ShowDrivers.class, e);
		} 

		Enumeration<Driver> driverEnum = DriverManager.getDrivers();
		ctx.write("\n");
		ctx.write(Messages.getString("SHOW_DRIVERS_BY_DRIVER_MANAGER"));
		if (driverEnum != null)
		{
		    while (driverEnum.hasMoreElements())
		    {
		    	Driver jdbcDriver = driverEnum.nextElement();
				ctx.write(MessageFormat.format(Messages.getString("SHOW_DRIVERS_DISPLAY"),
		    		jdbcDriver.getClass().getName(),
		    		jdbcDriver.getMajorVersion() + "." + jdbcDriver.getMinorVersion()));
		    }
		}
		// Flush errors are ignored; the listing has already been written.
		try
		{
			ctx.getOutputStream().flush();
		}
		catch (IOException e)
		{
		}
		return true;
	}

	/**
	 * Keeps class path entries ending in .jar and sends any entry containing * to expand;
	 * directories and other entries are not scanned.
	 */
	ArrayList<String> breakDown(String simpleClassPath)
	{
		ArrayList<String> retVal = new ArrayList<String>();

		String simpleSplit[] = simpleClassPath.split(File.pathSeparator);
		for (String s : simpleSplit) {
			if (s.contains("*")) {
				expand(s, retVal);
			} else if (s.endsWith(".jar")) {
				retVal.add(s);
			}
		}
		return retVal;
	}

	void expand(String s, ArrayList<String> addHere)
	{
		int sep = s.lastIndexOf(File.separator);
		String dir = null;
		String stub = null;
		if (sep == -1) {
			dir = ".";
			stub = s;
		} else {
			dir = s.substring(0, sep);
			stub = s.substring(sep+1);
		}
		if (!stub.endsWith(".jar")) {
			stub = stub + ".jar";
		}
		PathMatcher matcher = null;
		try {
			matcher = FileSystems.getDefault().getPathMatcher("glob:" + stub);
			List<Path> candidateArr;
			try (Stream<Path> files = Files.list(Paths.get(dir))) {
				candidateArr = files.collect(Collectors.toList());
			}
			for (Path candidate : candidateArr) {
				if (matcher.matches(candidate.getFileName())) {
					addHere.add(dir + File.separator + candidate.getFileName());
				}
			}
		} catch (Exception nse) {
				// A missing directory, or a path that is not a directory, is skipped silently;
				// other errors are logged and the entry adds nothing.
				if (!(nse instanceof NoSuchFileException) && !(nse instanceof NotDirectoryException)) //file on cp that is not there
				Logger.info(ShowDrivers.class,nse);
		}
	}

	@Override
	public boolean needsDatabase() {
		return false;
	}

	@Override
	public boolean inShowAll() {
		return false;
	}

	@Override
	public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
		if (cmd.getSql().trim().equalsIgnoreCase(DRIVERS)) {
			handleShow(conn, ctx, cmd);
			return true;
		}
		return false;
	}

	@Override
	public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
	}

	@Override
	public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
	}
}
