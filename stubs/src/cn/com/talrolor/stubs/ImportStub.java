// Stand-in for the sub-port import service of import_adds (SubExtendedChannelReportingSync): checks the uploaded workbook's rows.
package cn.com.talrolor.stubs;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Data: import.json {"authorizations":["..."], "subPorts":[{"mainPort":"...","subPort":"..."}]}.
 * The header row is the last of the first ten rows holding "子端口号" (row 6 of the sub-port sheet,
 * row 1 of the Unicom sign sheet; row 6 when none does); an optional first data row "样例数据" is a
 * sample. A row is rejected when its main port or sub-port is blank, when the pair is already known
 * (data file or an earlier accepted upload), or when it repeats an earlier row of the same file. A
 * file is imported only when no row is rejected. Rejected rows are numbered as the callers map them
 * back: header row + 1 + position among the non-empty data rows after the sample row.
 */
class ImportStub extends Endpoint {

    static final String EXISTS = "【子端口】短信子端口数据库中已存在";
    static final String BLANK_SUB = "【子端口】子端口号不能为空";
    static final String BLANK_MAIN = "【主端口】主端口不能为空";
    static final String REPEATED = "【子端口】文件内子端口重复";
    static final String SUB_TITLE = "子端口号";

    private final Set<String> authorizations = new HashSet<String>();
    /** Known main port + "/" + sub-port pairs. */
    final Set<String> subPorts = new TreeSet<String>();

    ImportStub() {
        super("import", "/import");
    }

    @Override
    void load(File dataDir) throws IOException {
        JSONObject data = readJson(new File(dataDir, "import.json"));
        authorizations.clear();
        subPorts.clear();
        JSONArray auth = data.getJSONArray("authorizations");
        if (auth != null) {
            authorizations.addAll(auth.toJavaList(String.class));
        }
        JSONArray ports = data.getJSONArray("subPorts");
        for (int i = 0; ports != null && i < ports.size(); i++) {
            subPorts.add(ports.getJSONObject(i).getString("mainPort").trim() + "/"
                    + ports.getJSONObject(i).getString("subPort").trim());
        }
    }

    @Override
    JSONObject answer(Request req, JSONObject record) throws Exception {
        JSONObject reply = new JSONObject(true);
        String auth = req.header("Authorization");
        record.put("userAgent", req.header("User-Agent"));
        if (blank(req.header("User-Agent")) || blank(auth) || !authorizations.contains(auth)) {
            return fail(reply, 401, "unauthorized");
        }
        Part workbook = null;
        JSONArray files = new JSONArray();
        for (Part p : req.parts()) {
            if (!"files".equals(p.name) || p.fileName == null) {
                continue;
            }
            JSONObject f = new JSONObject(true);
            f.put("name", p.fileName);
            f.put("saved", save(p).getPath());
            files.add(f);
            if (workbook == null && p.fileName.toLowerCase().endsWith(".xlsx")) {
                workbook = p;
            }
        }
        record.put("files", files);
        if (workbook == null) {
            return fail(reply, 400, "no_xlsx_file");
        }

        Rows rows = new Rows();
        try {
            EasyExcel.read(new ByteArrayInputStream(workbook.bytes), rows).sheet().headRowNumber(0).doRead();
        } catch (Exception e) {
            return fail(reply, 400, "unreadable_workbook");
        }
        int head = 5;
        for (int i = 0; i < rows.data.size() && rows.index.get(i) < 10; i++) {
            if (rows.data.get(i).containsValue(SUB_TITLE)) {
                head = rows.index.get(i);
            }
        }
        int mainCol = rows.column(head, "主端口", 2);
        int subCol = rows.column(head, SUB_TITLE, 5);

        JSONObject errorList = new JSONObject(true);
        List<String> accepted = new ArrayList<String>();
        Set<String> inFile = new HashSet<String>();
        int position = 0;
        synchronized (subPorts) {
            boolean first = true;
            for (int i = 0; i < rows.data.size(); i++) {
                if (rows.index.get(i) <= head) {
                    continue;
                }
                Map<Integer, String> row = rows.data.get(i);
                if (first && "样例数据".equals(trim(row.get(0)))) {
                    first = false;
                    continue;
                }
                first = false;
                int rowNo = head + 2 + position++;
                String main = trim(row.get(mainCol));
                String sub = trim(row.get(subCol));
                String error = null;
                if (main.isEmpty()) {
                    error = BLANK_MAIN;
                } else if (sub.isEmpty()) {
                    error = BLANK_SUB;
                } else if (subPorts.contains(main + "/" + sub)) {
                    error = EXISTS;
                } else if (!inFile.add(main + "/" + sub)) {
                    error = REPEATED;
                }
                if (error == null) {
                    accepted.add(main + "/" + sub);
                } else {
                    JSONArray list = errorList.getJSONArray(error);
                    if (list == null) {
                        list = new JSONArray();
                        errorList.put(error, list);
                    }
                    JSONObject r = new JSONObject(true);
                    r.put("row", String.valueOf(rowNo));
                    r.put("subPort", sub);
                    list.add(r);
                }
            }
            if (errorList.isEmpty()) {
                subPorts.addAll(accepted);
            }
        }
        record.put("rows", position);
        record.put("imported", errorList.isEmpty() ? accepted : new ArrayList<String>());
        JSONObject data = new JSONObject(true);
        data.put("total", position);
        data.put("successCount", errorList.isEmpty() ? accepted.size() : 0);
        data.put("errorList", errorList);
        reply.put("code", 200);
        reply.put("message", errorList.isEmpty() ? "success" : "rows_rejected");
        reply.put("data", data);
        return reply;
    }

    @Override
    Object view() {
        JSONObject v = new JSONObject(true);
        synchronized (subPorts) {
            v.put("subPorts", new ArrayList<String>(subPorts));
        }
        v.put("received", super.view());
        return v;
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    private static JSONObject fail(JSONObject reply, int code, String message) {
        reply.put("code", code);
        reply.put("message", message);
        return reply;
    }

    /** Collects the rows of the first sheet with their 0-based row numbers. */
    static final class Rows extends AnalysisEventListener<Map<Integer, String>> {
        final List<Integer> index = new ArrayList<Integer>();
        final List<Map<Integer, String>> data = new ArrayList<Map<Integer, String>>();

        @Override
        public void invoke(Map<Integer, String> row, AnalysisContext context) {
            index.add(context.readRowHolder().getRowIndex());
            data.add(row);
        }

        @Override
        public void doAfterAllAnalysed(AnalysisContext context) {
        }

        /** The column whose cell in the header row holds the title, else the given index. */
        int column(int head, String title, int fallback) {
            for (int i = 0; i < data.size(); i++) {
                if (index.get(i) != head) {
                    continue;
                }
                for (Map.Entry<Integer, String> e : data.get(i).entrySet()) {
                    if (e.getValue() != null && e.getValue().trim().equals(title)) {
                        return e.getKey();
                    }
                }
            }
            return fallback;
        }
    }
}
