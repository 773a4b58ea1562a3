{"root": {"Name": "airbrush", "Type": 12}}
