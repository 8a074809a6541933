#!/usr/bin/env python3
"""Copies a library's res folder, rewriting the aapt2-era forms that Debian's aapt1 rejects.

usage: resfilter.py SRC_RES DEST_RES
- <id name="x"/> in values becomes <item type="id" name="x"/>;
- <macro> definitions are dropped and @macro/ references expanded;
- repeated <attr> entries in a styleable, and format= on android: attrs in a styleable, are dropped;
- a percentage <dimen> becomes a fraction-format dimen item;
- "@id/x" in layouts becomes "@+id/x" (aapt1 takes no forward reference).
"""
import os
import re
import sys

MACRO = re.compile(r'<macro name="([^"]+)">([^<]*)</macro>\s*')
STYLEABLE = re.compile(r'(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)', re.S)
ATTR = re.compile(r'<attr\b[^>]*?name="([^"]+)"[^>]*?(/>|>.*?</attr>)', re.S)


def read_macros(src):
    macros = {}
    for root, _, files in os.walk(src):
        if os.path.basename(root).startswith('values'):
            for name in files:
                with open(os.path.join(root, name), encoding='utf-8') as f:
                    macros.update(MACRO.findall(f.read()))
    return macros


def expand(text, macros):
    for _ in range(5):
        new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], text)
        if new == text:
            break
        text = new
    return text


def styleable(match):
    seen = set()

    def attr(m):
        name = m.group(1)
        if name in seen:
            return ''
        seen.add(name)
        text = m.group(0)
        if name.startswith('android:'):
            text = re.sub(r'\s+format="[^"]*"', '', text)
        return text

    return match.group(1) + ATTR.sub(attr, match.group(2)) + match.group(3)


def filter_values(text):
    text = MACRO.sub('', text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    return STYLEABLE.sub(styleable, text)


def main(src, dest):
    macros = read_macros(src)
    for root, _, files in os.walk(src):
        folder = os.path.basename(root)
        out = os.path.join(dest, os.path.relpath(root, src))
        os.makedirs(out, exist_ok=True)
        for name in files:
            path = os.path.join(root, name)
            if not name.endswith('.xml'):
                with open(path, 'rb') as f, open(os.path.join(out, name), 'wb') as g:
                    g.write(f.read())
                continue
            with open(path, encoding='utf-8') as f:
                text = f.read()
            if folder.startswith('values'):
                text = filter_values(text)
            if folder.startswith('layout'):
                text = text.replace('"@id/', '"@+id/')
            with open(os.path.join(out, name), 'w', encoding='utf-8') as g:
                g.write(expand(text, macros))


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2])
