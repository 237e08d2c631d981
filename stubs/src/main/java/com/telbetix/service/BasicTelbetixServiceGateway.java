// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package com.telbetix.service;

import com.telbetix.internalservices.file.commons.system.OsType;
import com.telbetix.internalservices.file.commons.system.SystemEnv;
import com.telbetix.service.commons.ConfigService;
import com.telbetix.telbetix.connector.fun.FUN;

import it.smea.transformer.TelbetixDataStructure;
import it.smea.transformer.smeupobj.TelbetixObject;
import it.smea.transformer.table.Column;
import it.smea.transformer.table.Row;
import it.smea.transformer.table.TelbetixTable;
import it.smea.transformer.table.TelbetixTableImpl;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;

/**
 * Runs a FUN of a service hosted here and gives its data structure (CDI bean). The only services
 * here are the internal file services JA_00_05 and JA_00_55 (one service under two codes), with one
 * function:
 * <pre>F(EXB;JA_00_05;LIS.FIL) 1(;;folder)</pre>
 * gives the entries of the folder, sorted by name, as a table NAME, TYPE ("D" folder, "F" file),
 * SIZE (bytes), DATE (yyyyMMdd) and TIME (HHmmss) of the last change.
 * The folder must be a provider path or lie inside one: "PROVIDER_PATHS" of the application's
 * {@link ConfigService} bean, paths separated by '|', each a path or "WIN(path) LIN(path)" (the one
 * for this system, see {@link SystemEnv}). Another service or function, a missing or refused folder,
 * or a structure type the function does not give is refused with IllegalArgumentException.
 */
@ApplicationScoped
public class BasicTelbetixServiceGateway {

	private static final List<String> FILE_SERVICES = Arrays.asList("JA_00_05", "JA_00_55");

	/** Looked up when a FUN runs, so applications without a ConfigService bean can still deploy. */
	@Inject
	Instance<ConfigService> configService;

	public <T extends TelbetixDataStructure> T get(Class<T> type, FUN fun) {
		if (!FILE_SERVICES.contains(fun.getFunzione().trim())) {
			throw new IllegalArgumentException("Service " + fun.getFunzione() + " not supported");
		}
		if (!"LIS.FIL".equals(fun.getMetodo().trim())) {
			throw new IllegalArgumentException("Function " + fun.getMetodo() + " not supported");
		}
		if (!type.isAssignableFrom(TelbetixTableImpl.class)) {
			throw new IllegalArgumentException("Function " + fun.getMetodo() + " gives a table, not " + type.getSimpleName());
		}
		return type.cast(listFolder(fun));
	}

	private TelbetixTable listFolder(FUN fun) {
		TelbetixObject object = fun.getTelbetixObjs(0);
		File folder = new File(object == null ? "" : object.getCodice());
		File[] files = isAllowed(folder) ? folder.listFiles() : null;
		if (files == null) {
			throw new IllegalArgumentException("Folder " + folder + " not available");
		}
		Arrays.sort(files);

		TelbetixTable table = new TelbetixTableImpl();
		table.setFun(fun);
		for (String code : new String[] { "NAME", "TYPE", "SIZE", "DATE", "TIME" }) {
			Column column = new Column();
			column.setCode(code);
			column.setText(code.charAt(0) + code.substring(1).toLowerCase());
			column.setIO("O");
			table.getColumnsMap().put(code, column);
		}
		SimpleDateFormat date = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat time = new SimpleDateFormat("HHmmss");
		for (File file : files) {
			Row row = new Row();
			row.put("NAME", new TelbetixObject(";;" + file.getName()));
			row.put("TYPE", new TelbetixObject(";;" + (file.isDirectory() ? "D" : "F")));
			row.put("SIZE", new TelbetixObject(";;" + (file.isDirectory() ? 0 : file.length())));
			row.put("DATE", new TelbetixObject(";;" + date.format(file.lastModified())));
			row.put("TIME", new TelbetixObject(";;" + time.format(file.lastModified())));
			table.getRows().add(row);
		}
		return table;
	}

	private boolean isAllowed(File folder) {
		try {
			String path = folder.getCanonicalPath();
			for (String root : providerPaths()) {
				String base = new File(root).getCanonicalPath();
				if (path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
					return true;
				}
			}
		} catch (IOException e) {
			return false;
		}
		return false;
	}

	private List<String> providerPaths() {
		String value = configService.get().getConfigValue("PROVIDER_PATHS", "");
		String system = new SystemEnv().getOsType() == OsType.WINDOWS_LIKE ? "WIN(" : "LIN(";
		List<String> paths = new ArrayList<String>();
		for (String entry : (value == null ? "" : value).split("\\|")) {
			int start = entry.indexOf(system);
			if (start >= 0) {
				int end = entry.indexOf(')', start);
				entry = entry.substring(start + system.length(), end < 0 ? entry.length() : end);
			} else if (entry.contains("WIN(") || entry.contains("LIN(")) {
				continue;
			}
			if (!entry.trim().isEmpty()) {
				paths.add(entry.trim());
			}
		}
		return paths;
	}
}
