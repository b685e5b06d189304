/*
 * Command-line entry point that replaces one stored document's content with a local file's bytes.
 * launch has parseArgs fill the two fields from -f and -d, and DatabaseAccessor.doIt then uses
 * them. Success exits with 0 and bad arguments exit with 1 through usage.
 */
package com.elbeno.xbrl.db.fixtools;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Updates the content of a file with a different file, using Hibernate.
 *
 */
//CHECKSTYLE:OFF
public class UpdateFileContent
{
    private static final Logger log = LogManager.getLogger(UpdateFileContent.class);

    String dbFileName = null;
    String fileSystemFileName = null;

    private UpdateFileContent()
    {
        // do nothing
    }

    /**
     * @param args See usage
     */
    public static void main(String[] args)
    {
        new UpdateFileContent().launch(args);
    }

    private void launch(String[] args)
    {
        parseArgs(args);
        new DatabaseAccessor().doIt(fileSystemFileName, dbFileName);
        // This line is reached only when doIt returns, because its failure paths exit the process.
        log.info("File content replaced in the database for document file: " + dbFileName);
        System.exit(0);
    }

    private void parseArgs(String[] args)
    {
        boolean expectDbName = false;
        boolean expectFileName = false;
        // Each flag only arms an expectation, and the next non-flag argument fills the file name
        // first when both are armed. Example: "-f -d x" stores x as the file name and leaves the
        // -d expectation open, which the check below rejects.
        for (String arg : args)
        {
            if ("-f".equals(arg))
            {
                expectFileName = true;
            }
            else if ("-d".equals(arg))
            {
                expectDbName = true;
            }
            else if (expectFileName)
            {
                expectFileName = false;
                fileSystemFileName = arg;
            }
            else if (expectDbName)
            {
                expectDbName = false;
                dbFileName = arg;
            }
        }

        if (dbFileName == null || fileSystemFileName == null || expectDbName || expectFileName)
        {
            usage();
        }
    }

    public static void usage()
    {
        log.error("Usage: UpdateFileContent -f {fileSystemFileName} -d {databaseFileName}");
        System.exit(1);
    }

}
