#!/usr/bin/env python3
"""Writes R.java for each library package from the library's own R.txt, with the app's ids.

usage: libr.py APP_R_TXT OUT_DIR LIB_DIR...   (LIB_DIR holds zip/AndroidManifest.xml and zip/R.txt)
"""
import os
import re
import sys


def entries(path):
    table = {}
    with open(path, encoding='utf-8') as f:
        for line in f:
            parts = line.split(None, 3)
            if len(parts) == 4:
                table[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return table


def main(app_txt, out, libs):
    app = entries(app_txt)
    packages = {}
    for lib in libs:
        with open(os.path.join(lib, 'zip', 'AndroidManifest.xml'), encoding='utf-8') as f:
            package = re.search(r'package="([^"]+)"', f.read()).group(1)
        if package != 'com.bralaza.app':
            packages.setdefault(package, set()).update(entries(os.path.join(lib, 'zip', 'R.txt')))
    for package, keys in packages.items():
        types = {}
        for key in sorted(keys):
            if key in app:
                types.setdefault(key[0], []).append((key[1], app[key]))
        folder = os.path.join(out, *package.split('.'))
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, 'R.java'), 'w', encoding='utf-8') as f:
            f.write('package %s;\n\npublic final class R {\n' % package)
            for kind, fields in sorted(types.items()):
                f.write('  public static final class %s {\n' % kind)
                for name, (java_type, value) in fields:
                    if java_type == 'int[]':
                        value = '{ %s }' % value.strip('{} ')
                    f.write('    public static %s %s = %s;\n' % (java_type, name, value))
                f.write('  }\n')
            f.write('}\n')


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2], sys.argv[3:])
