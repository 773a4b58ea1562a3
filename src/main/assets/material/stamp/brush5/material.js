{"root": {"Name": "brush5", "Type": 11}}
