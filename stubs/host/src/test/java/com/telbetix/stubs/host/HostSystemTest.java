package com.telbetix.stubs.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.smea.transformer.smeupobj.TelbetixObject;
import it.smea.transformer.table.TelbetixTable;
import it.smea.transformer.table.XMLToTelbetixTable;
import it.smea.transformer.tree.TelbetixTreeNode;
import it.smea.transformer.tree.XMLToTelbetixTreeNode;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The host stand-in's answers, read back as the services read them. */
class HostSystemTest {

	@TempDir
	Path dir;

	HostSystem host() throws Exception {
		return new HostSystem(Files.readAllLines(Paths.get("host-data.txt"), StandardCharsets.UTF_8), dir.resolve("received.txt"));
	}

	static XMLEventReader reader(String xml) throws Exception {
		return XMLInputFactory.newInstance().createXMLEventReader(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "UTF-8");
	}

	static List<String> codes(TelbetixTable table, String column) {
		return table.getColumnValues(column).stream().map(o -> ((TelbetixObject) o).getCodice()).collect(Collectors.toList());
	}

	@Test
	void answerForASectionListsExactlyItsSubs() throws Exception {
		TelbetixTable subs = XMLToTelbetixTable.toTelbetixTable(reader(host().answer(
				"F(EXB;LOA37_SE;MAT.TAG) 1(;;NET1.MULTI) 2(;;) P(Tag(::SUB)) INPUT()")));
		assertEquals(List.of("Cod", "Txt", "EvtPol", "EvtTTL"), subs.getColumnNames());
		assertEquals(List.of("S1", "S2"), codes(subs, "Cod"));
	}

	@Test
	void unknownSectionGivesAnEmptyTableAndUnknownFunctionAnError() throws Exception {
		TelbetixTable none = XMLToTelbetixTable.toTelbetixTable(reader(host().answer(
				"F(EXB;LOA37_SE;MAT.TAG) 1(;;NET1.NOPE) 2(;;) P(Tag(::SUB)) INPUT()")));
		assertEquals(0, none.getRowCount());
		assertNull(none.getColumnValues("Cod"));

		TelbetixTreeNode error = new TelbetixTreeNode();
		XMLToTelbetixTreeNode.complete(error, reader(host().answer("F(EXB;LOA99_SE;NOP.NOP) 1(;;X)")));
		assertEquals("ERROR", error.getMessages().get(0).getTipo());
	}

	@Test
	void filterKeepsTheMatchingRows() throws Exception {
		assertEquals(List.of("C002"), codes(XMLToTelbetixTable.toTelbetixTable(reader(host().answer(
				"F(EXB;LOA10_SE;ELK.COM) 1(CN;CLI;) P(K(BIANCHI) RPa(999999)) SS(DV(W))"))), "Cod"));
	}

	@Test
	void networksAreAnsweredAsATree() throws Exception {
		TelbetixTreeNode root = new TelbetixTreeNode();
		XMLToTelbetixTreeNode.complete(root, reader(host().answer("F(TRE;LOA37_SE;LIS.GRU ) 1(V3;LSE;TBXGTW)")));
		assertEquals(1, root.getChildren().size());
		assertEquals("NET1", root.getChildren().get(0).getUserObject().getCodice());
	}

	@Test
	void eventsAreRecordedAndAcknowledged() throws Exception {
		String event = "F(EXB;LOA37_SE;SND.MSG) 1(SE;SUB.A37;NET1.MULTI.S1) 4(I3;1;1) INPUT(MSG(A(1)))";
		assertTrue(host().answer(event).contains("Message received"));
		assertTrue(Files.readString(dir.resolve("received.txt")).contains(event));
	}

	@Test
	void onlyKnownUsersWithTheirPasswordSignOn() throws Exception {
		HostSystem host = host();
		assertTrue(host.signon("GTWUSER", "GTWPWD").contains("GTWUSER"));
		assertNull(host.signon("GTWUSER", "wrong"));
		assertNull(host.signon("NOBODY", ""));
	}
}
