// Stand-in for an outside library type, written from its caller (012 AS400ThreadRequest; spec/dispatchers-as400-a38.md §5b).
package com.telbetix.as400.telbetix.connector;

import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.CharacterFieldDescription;
import com.ibm.as400.access.RecordFormat;

/**
 * The record layout of the entries that the host program writes to the data queue ESTC&lt;provider&gt;
 * (a FUN request), as text fields in the CCSID set. The real layout is not known; the listener reads
 * fields 0 (answer wanted), 1 (message), 2-4 (program, function, method), 5-13 (objects 1-3: type,
 * parameter, code), 14 (parameter), 17 (CONT: more entries follow), 20-28 (objects 4-6; the code of 6
 * is the key of the answer on ECTS&lt;provider&gt;, 15 long), 29 (server), 33 (setup) and 35 (input,
 * from offset 1000 to the queue's entry length 32256). The others are reserved.
 */
public class DataStructurProvider {

	private static final int[] IN_QUEUE = { 1, 10, 10, 10, 10, 2, 10, 15, 2, 10, 15, 2, 10, 15, 256, 10, 10, 4, 10, 10,
			2, 10, 15, 2, 10, 15, 2, 10, 15, 10, 10, 10, 10, 256, 201, 31256 };

	private int ccsid = 37;

	public void setCCSID(int ccsid) {
		this.ccsid = ccsid;
	}

	public RecordFormat createRecordFormatForInQueue() {
		RecordFormat format = new RecordFormat("INQUEUE");
		for (int i = 0; i < IN_QUEUE.length; i++) {
			format.addFieldDescription(new CharacterFieldDescription(new AS400Text(IN_QUEUE[i], ccsid), "F" + i));
		}
		return format;
	}
}
