package com.elbeno.xbrl.om.start;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * One queued action read back from the database; dbId is its row id, used to delete the row once
 * the action is done with.
 */
class Action {

	long dbId;
	OnAPIStart.ActionCode actionCode;
	String[] parameters;

	/**
	 * Executes the action defined by the action code and parameters.
	 * The possible outputs are 
	 * 
	 * @return -1 if the action can't be executed (e.g. file does not exist), 
	 * 0 if the action can't be executed this time, but it could be executed later (e.g. file locked)
	 * 1 if the action was successfully executed.
	 */
	public int execute() 
	{
		// Stays 0 on a URI syntax error or any other I/O error, so the action remains queued for a
		// later start.
		int result = 0;
		switch (actionCode) {
		case RENAME:
			try {
				Path from = Paths.get(new URI(parameters[0]));
				Path to = Paths.get(new URI(parameters[1]));
				// Parameters after the first two are copy-option names, e.g. ["file:/a",
				// "file:/b", "REPLACE_EXISTING"] gives one option; an unknown name makes valueOf
				// throw IllegalArgumentException.
				StandardCopyOption[] options = new StandardCopyOption[parameters.length-2];
				for (int options_i=2; options_i<parameters.length; options_i++)
				{
					options[options_i-2] = StandardCopyOption.valueOf(parameters[options_i]);
				}
				Files.move(from,to, options);
				result = 1;
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (NoSuchFileException e)
			{
				result = -1;
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		}

		return result;
	}


}
