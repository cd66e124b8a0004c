package com.selneren.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Entrega, somente para leitura, arquivos da pasta de compartilhamento do cache.
 */
public class CompartilharProvider extends ContentProvider {
    static final String PASTA = "compartilhar";
    private static final String[] COLUNAS = {
            OpenableColumns.DISPLAY_NAME,
            OpenableColumns.SIZE
    };

    static String authority(Context context) {
        // The authority is the package name plus ".compartilhar", and it must match the provider's
        // manifest declaration for URIs from uriPara to resolve.
        return context.getPackageName() + "." + PASTA;
    }

    static File pasta(Context context) {
        return new File(context.getCacheDir(), PASTA);
    }

    static Uri uriPara(Context context, String nome) {
        return new Uri.Builder()
                .scheme("content")
                .authority(authority(context))
                .appendPath(nome)
                .build();
    }

    private File arquivo(Uri uri) throws FileNotFoundException {
        Context context = getContext();
        List<String> partes = uri != null ? uri.getPathSegments() : null;
        // Only URIs with exactly one path segment, the bare file name, are accepted.
        if (context == null || partes == null || partes.size() != 1) {
            throw new FileNotFoundException("não encontrado");
        }
        String nome = partes.get(0);
        // Names that are empty, start with a dot (this also rules out "." and ".."), or contain a
        // slash or backslash are rejected before the file system is touched.
        if (nome == null
                || nome.isEmpty()
                || nome.startsWith(".")
                || nome.indexOf('/') >= 0
                || nome.indexOf('\\') >= 0) {
            throw new FileNotFoundException("não encontrado");
        }
        try {
            File raiz = pasta(context).getCanonicalFile();
            // Canonical paths resolve symbolic links, so the target must still sit directly in the
            // canonical folder and be a regular file; a link that points elsewhere fails the
            // parent check.
            File alvo = new File(raiz, nome).getCanonicalFile();
            if (!raiz.equals(alvo.getParentFile()) || !alvo.isFile()) {
                throw new FileNotFoundException("não encontrado");
            }
            return alvo;
        } catch (FileNotFoundException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure, such as an I/O error while building canonical paths, is reported
            // as not found.
            throw new FileNotFoundException("não encontrado");
        }
    }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String modo)
            throws FileNotFoundException {
        // A null mode is treated as read, and any other mode, including "rw", is refused.
        if (modo != null && !"r".equals(modo)) {
            throw new FileNotFoundException("só leitura");
        }
        return ParcelFileDescriptor.open(arquivo(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        String nome = uri != null ? uri.getLastPathSegment() : null;
        if (nome == null) return null;
        // Matching ignores case, so "Foto.JPG" gives image/jpeg; unknown or missing extensions
        // fall back to application/octet-stream, and the file is not checked for existence here.
        nome = nome.toLowerCase();
        if (nome.endsWith(".png")) return "image/png";
        if (nome.endsWith(".jpg") || nome.endsWith(".jpeg")) return "image/jpeg";
        if (nome.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }

    @Override public Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] args,
            String order) {
        File alvo;
        try {
            alvo = arquivo(uri);
        } catch (FileNotFoundException e) {
            // A URI that does not resolve gives a null cursor instead of an exception.
            return null;
        }
        // A null projection returns both the display name and the size.
        String[] colunas = projection == null ? COLUNAS : projection;
        List<String> nomes = new ArrayList<String>();
        List<Object> valores = new ArrayList<Object>();
        // Requested columns other than these two are dropped, so the projection {_display_name,
        // "x"} returns one column holding the file name.
        for (String coluna : colunas) {
            if (OpenableColumns.DISPLAY_NAME.equals(coluna)) {
                nomes.add(coluna);
                valores.add(alvo.getName());
            } else if (OpenableColumns.SIZE.equals(coluna)) {
                nomes.add(coluna);
                valores.add(alvo.length());
            }
        }
        // The cursor always has exactly one row.
        MatrixCursor cursor = new MatrixCursor(nomes.toArray(new String[0]), 1);
        cursor.addRow(valores.toArray());
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("só leitura");
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        // Deletion is ignored and reports zero rows.
        return 0;
    }

    @Override public int update(
            Uri uri,
            ContentValues values,
            String selection,
            String[] args) {
        throw new UnsupportedOperationException("só leitura");
    }
}
